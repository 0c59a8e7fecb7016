/*
 * Robolectric tests that drive the mine tab of MainActivity and every screen it opens, against a
 * local server whose in-memory model each test seeds directly and inspects after each UI action. A
 * test creates users, works, follows, votes and comments in server.model, logs in, opens the tab
 * through mine(), finds the MineFragment's view through mineView(), and polls with waitUntil
 * because the screens load over the network. Private helpers locate list rows, TextView text and
 * dialog buttons by walking view trees. follow() and vote() insert at the head of the model lists
 * and stamp every record with AT, which the attention-message row then shows verbatim.
 */
package com.jz.shire;

import activity.discover.MeseurmDetailsActivity;
import activity.meseurm.AddMeseurmActivity;
import activity.mine.AboutShireActivity;
import activity.mine.AttentionActivity;
import activity.mine.FansActivity;
import activity.mine.FeedBackActivity;
import activity.mine.MessageActivity;
import activity.mine.MsgAttentionActivity;
import activity.mine.MsgCommentActivity;
import activity.mine.MsgPraiseActivity;
import activity.mine.PersonalInfoActivity;
import activity.mine.ScoreActivity;
import activity.mine.SetActivity;
import activity.mine.SysNotActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.demievil.library.RefreshLayout;

import fragments.MineFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.Period;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mine tab and the screens it opens. */
public class MineTest extends AppTest {
    /**
     * ME is the logged-in user's mobile number in every test, and AT is the creation time given to
     * each seeded follow, vote and comment.
     */
    private static final String ME = "13900000000", AT = "2024-03-05 09:00:00";

    @Test
    public void mineShowsProfileCountsSignsInOncePerDayAndOpensItsScreens() {
        // Expected profile numbers: a following me gives 1 fan, me following a gives 1 followed
        // gallery, and a's follow plus a's vote on w give 2 unread messages.
        Model.User me = user(ME, "pw", "星星馆"), a = user("13800000001", "pw", "小明馆");
        Model.Work w = work(me, "画", true, false);
        follow(a, me);
        follow(me, a);
        vote(a, w);
        me.total_integration = 10;
        login(me);
        MainActivity main = mine();
        View v = mineView(main);
        // Waiting on the fan count means the profile request has answered; every assertion after
        // it reads the values from that same load.
        waitUntil("the profile", () -> text(v, R.id.tvFans).equals("1"));
        assertEquals("星星馆的孩子", text(v, R.id.tvName));
        // age() recomputes the child's age from the birthday against today's date, so the expected
        // text stays right as the years pass.
        assertEquals("男 · " + age("2016-05-01") + "岁 · 上海市", text(v, R.id.tvAddress));
        assertEquals("10", text(v, R.id.tvScore));
        assertEquals("1", text(v, R.id.tvInterest));
        assertEquals("2", text(v, R.id.tvMessageCount));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tvMessageCount).getVisibility());
        assertEquals("签到", text(v, R.id.btnSign));

        v.findViewById(R.id.btnSign).performClick();
        // Signing in adds 5 points to the seeded 10, which gives 15.
        waitUntil("points after signing in", () -> text(v, R.id.tvScore).equals("15"));
        assertEquals("今日已签", text(v, R.id.btnSign));
        // A second tap on the same day must be refused, and the model total staying at 15 shows
        // that no second award was made.
        v.findViewById(R.id.btnSign).performClick();
        waitUntil("the refusal", () -> "今天已经签到过了".equals(toast()));
        assertEquals(15, me.total_integration);

        // The model is changed after the tab has already shown 15, so the points screen can only
        // show 40 if it asks the server again.
        me.total_integration = 40;
        v.findViewById(R.id.llScore).performClick();
        Activity score = next(main);
        waitUntil("the points screen", () -> text(score, R.id.tvScore).equals("40"));
        // ids and screens are parallel arrays: the click on ids[i] must start screens[i], so any
        // new entry has to be added to both at the same index.
        int[] ids = {R.id.llAttention, R.id.llFans, R.id.llMessage, R.id.llInfo, R.id.llSet, R.id.llAbout, R.id.llFeedBack};
        Class<?>[] screens = {AttentionActivity.class, FansActivity.class, MessageActivity.class, PersonalInfoActivity.class,
                SetActivity.class, AboutShireActivity.class, FeedBackActivity.class};
        for (int i = 0; i < ids.length; i++) {
            v.findViewById(ids[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void mineNeedsLoginAndOffersToCreateTheMissingGallery() {
        // A null gallery name gives a user with no gallery, which is what the create-gallery
        // prompt below needs.
        Model.User me = user(ME, "pw", null);
        MainActivity main = mine();
        // Opening the mine tab while logged out starts the login screen, and so does the publish
        // tab on the next tap.
        assertEquals(activity.mine.LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tvPublish).performClick();
        assertEquals(activity.mine.LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        login(me);
        main.findViewById(R.id.tvMine).performClick();
        View v = mineView(main);
        // Without a gallery, the name field falls back to the mobile number, and the address and
        // message badge are hidden.
        waitUntil("the profile", () -> text(v, R.id.tvName).equals(ME));
        assertEquals(View.GONE, v.findViewById(R.id.tvAddress).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.tvMessageCount).getVisibility());
        v.findViewById(R.id.llInfo).performClick();
        // Personal info cannot be edited without a gallery: the tap shows a confirm dialog, and
        // its positive button leads to gallery creation.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("您还未创建展馆,是否前往创建?"));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(AddMeseurmActivity.class, next(main).getClass());
    }

    @Test
    public void avatarFromCameraOrCroppedFromAlbumIsUploaded() throws Exception {
        Model.User me = user(ME, "pw", "星星馆");
        login(me);
        MainActivity main = mine();
        // The camera path reads its photo from te.jpg in external storage, so a 120-pixel JPEG is
        // written there before RESULT_OK is delivered with no data.
        Intent camera = pickAvatar(main, "拍照");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "te.jpg");
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(120));
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The upload is complete only when the model's avatar is non-empty and the same value is
        // stored in preferences.
        waitUntil("the photo uploaded", () -> !me.avatar.isEmpty() && me.avatar.equals(pref().getAvatar()));
        String first = me.avatar;

        Intent album = pickAvatar(main, "从相册选择");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The album path has to read the chosen image, so its URI is backed by a 400-pixel JPEG.
        // The result then starts a crop request for that URI instead of uploading straight away.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(400)));
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(uri, crop.getData());
        // The crop answers with a 200x200 bitmap under the data extra, which is uploaded and must
        // replace the camera avatar.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        waitUntil("the cropped picture uploaded", () -> !me.avatar.equals(first) && me.avatar.equals(pref().getAvatar()));
        String cropped = me.avatar;
        album = pickAvatar(main, "从相册选择");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(400)));
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // This crop result carries only the request's own extras and no new bitmap, so the avatar
        // must still be the one from the first crop.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtras(crop));
        assertEquals(cropped, me.avatar);
    }

    @Test
    public void followingListSearchesByNameUnfollowsAndOpensGallery() {
        Model.User me = user(ME, "pw", null);
        // Nine more followed galleries, with mobiles ending 0 to 8, plus a and b below give the 11
        // shown as the followed count.
        for (int i = 0; i < 9; i++) follow(me, user("1370000000" + i, "pw", "馆" + i));
        Model.User a = user("13800000001", "pw", "小明馆"), b = user("13800000002", "pw", "小红馆");
        follow(me, a);
        follow(me, b);
        login(me);
        MainActivity main = mine();
        View v = mineView(main);
        waitUntil("the count", () -> text(v, R.id.tvInterest).equals("11"));
        v.findViewById(R.id.llAttention).performClick();
        Activity act = next(main);
        ListView lv = act.findViewById(R.id.lvAttention);
        waitUntil("the list", () -> texts(lv).contains("小明馆的孩子") && texts(lv).contains("小红馆的孩子"));
        ((RefreshLayout.OnLoadListener) ReflectionHelpers.getField(act.findViewById(R.id.swipe_container), "onLoadListener")).onLoad();
        idleFor(2000);
        // ListView.getCount includes header and footer views, so 11 followed rows show as 13, and
        // the single match for 小明 below shows as 3.
        waitUntil("page 2", () -> lv.getCount() == 13);
        ((EditText) act.findViewById(R.id.etSearch)).setText("小明");
        waitUntil("the search", () -> lv.getCount() == 3 && texts(lv).contains("小明"));
        assertEquals("取消关注", text(row(lv, 0), R.id.btnAttention));
        row(lv, 0).findViewById(R.id.btnAttention).performClick();
        waitUntil("unfollowed", () -> text(row(lv, 0), R.id.btnAttention).equals("关注"));
        // server.model.follow returns null once no follow from me to a exists, which shows the
        // unfollow reached the server. The mine tab's count then drops from 11 to 10.
        assertEquals(null, server.model.follow(me, a));
        waitUntil("the count on mine", () -> text(v, R.id.tvInterest).equals("10"));
        row(lv, 0).findViewById(R.id.btnAttention).performClick();
        waitUntil("followed", () -> text(row(lv, 0), R.id.btnAttention).equals("取消关注"));
        // Tapping the same button again follows a anew, which shows that the button toggles in
        // both directions.
        assertNotNull(server.model.follow(me, a));
        assertOpensGallery(act, lv, a);
    }

    @Test
    public void fansListSearchesByMobileFollowsBackAndOpensGallery() {
        Model.User me = user(ME, "pw", null), a = user("13800000001", "pw", "小明馆"), b = user("13800000002", "pw", "小红馆");
        follow(a, me);
        follow(b, me);
        login(me);
        Activity act = start(FansActivity.class);
        ListView lv = act.findViewById(R.id.lvFans);
        waitUntil("the list", () -> texts(lv).contains("小明馆的孩子") && texts(lv).contains("小红馆的孩子"));
        ((EditText) act.findViewById(R.id.etSearch)).setText("0001");
        waitUntil("the search", () -> !texts(lv).contains("小红") && texts(lv).contains("小明"));
        // me does not follow a yet, so the fan row offers 关注, and tapping it creates the follow
        // from me to a.
        assertEquals("关注", text(row(lv, 0), R.id.btnAttention));
        row(lv, 0).findViewById(R.id.btnAttention).performClick();
        waitUntil("followed back", () -> text(row(lv, 0), R.id.btnAttention).equals("取消关注"));
        assertNotNull(server.model.follow(me, a));
        assertOpensGallery(act, lv, a);
    }

    @Test
    public void messageCountsDropOnceTheirListsAreOpened() {
        Model.User me = user(ME, "pw", "星星馆"), a = user("13800000001", "pw", "小明馆");
        Model.Work w = work(me, "画", true, false);
        Model.Vote vote = vote(a, w);
        Model.Follow fan = follow(a, me);
        Model.Comment c = new Model.Comment();
        c.id = server.model.nextId();
        c.user = a;
        c.work = w;
        // The ampersand checks that comment text survives the round trip through the server
        // unchanged.
        c.text = "画得真好 & 颜色很美";
        c.created_at = AT;
        server.model.comments.add(c);
        login(me);
        MainActivity main = mine();
        // The badge counts the seeded vote, follow and comment, which makes 3.
        waitUntil("the badge", () -> text(mineView(main), R.id.tvMessageCount).equals("3"));
        mineView(main).findViewById(R.id.llMessage).performClick();
        Activity msg = next(main);
        waitUntil("the counts", () -> text(msg, R.id.tvVoteNumber).equals("1"));
        for (int id : new int[]{R.id.tvVoteNumber, R.id.tvCommontNumber, R.id.tvAttentionNumber}) {
            assertEquals("1", text(msg, id));
            assertEquals(View.VISIBLE, msg.findViewById(id).getVisibility());
        }
        // With no system notices, the notice list's header stays hidden.
        assertEquals(View.GONE, msg.findViewById(R.id.tvMessage).getVisibility());

        msg.findViewById(R.id.llComment).performClick();
        // Each message row is laid out as sender, then content, with the attention row also
        // showing the AT timestamp.
        assertList(next(msg), MsgCommentActivity.class, "小明馆的孩子 | 画得真好 & 颜色很美");
        msg.findViewById(R.id.llPraise).performClick();
        assertList(next(msg), MsgPraiseActivity.class, "小明馆的孩子 | 赞了你的作品");
        msg.findViewById(R.id.llAttention).performClick();
        assertList(next(msg), MsgAttentionActivity.class, "小明馆的孩子 | 关注了你 | " + AT);
        // Opening the three lists must mark every item read in the server model, and the fresh
        // message screen below then hides all three counts.
        assertTrue(c.read && vote.read && fan.read);

        Activity again = start(MessageActivity.class);
        waitUntil("the counts gone", () -> again.findViewById(R.id.tvVoteNumber).getVisibility() == View.GONE
                && again.findViewById(R.id.tvCommontNumber).getVisibility() == View.GONE
                && again.findViewById(R.id.tvAttentionNumber).getVisibility() == View.GONE);
        // Going back from the message screen has to refresh the mine tab, which hides the badge
        // once nothing is unread.
        again.findViewById(R.id.titleBarLeft).performClick();
        waitUntil("the badge gone", () -> mineView(main).findViewById(R.id.tvMessageCount).getVisibility() == View.GONE);
    }

    @Test
    public void systemNoticeIsDeliveredOnceKeptLocallyAndMarkedRead() throws Exception {
        Model.User me = user(ME, "pw", null);
        login(me);
        // The notice is posted straight to the server's admin endpoint as a form body with the
        // message URL-encoded. Proxy.NO_PROXY keeps a configured system proxy from catching the
        // localhost request.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/admin/notify").openConnection(Proxy.NO_PROXY);
        post.setDoOutput(true);
        post.getOutputStream().write(("mobile=" + ME + "&message=" + URLEncoder.encode("欢迎来到艺术馆", "UTF-8")).getBytes());
        assertEquals(HttpURLConnection.HTTP_OK, post.getResponseCode());
        Model.Notice notice = server.model.notices.get(0);

        Activity first = start(MessageActivity.class);
        ListView lv = first.findViewById(R.id.lvMessage);
        waitUntil("the notice", () -> texts(lv).contains("欢迎来到艺术馆"));
        // After one fetch the server marks the notice delivered, so later screens can only show it
        // from what the app kept locally.
        assertTrue(notice.delivered);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvMessage).getVisibility());

        Activity second = start(MessageActivity.class);
        ListView lv2 = second.findViewById(R.id.lvMessage);
        waitUntil("the kept notice", () -> texts(lv2).contains("欢迎来到艺术馆"));
        // The kept notice appears exactly once, and its unread dot is still visible.
        assertEquals(1, lv2.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(lv2, 0).findViewById(R.id.tvPoint).getVisibility());
        lv2.performItemClick(row(lv2, 0), 0, 0);
        Activity sys = next(second);
        assertEquals(SysNotActivity.class, sys.getClass());
        assertEquals("欢迎来到艺术馆", text(sys, R.id.tvContent));
        // The detail screen shows the notice's server timestamp unchanged.
        assertEquals(notice.created_at, text(sys, R.id.tvTime));
        assertEquals(null, row(lv2, 0)); // the emptied list keeps no row to tap until it reloads

        Activity third = start(MessageActivity.class);
        ListView lv3 = third.findViewById(R.id.lvMessage);
        waitUntil("the read notice", () -> texts(lv3).contains("欢迎来到艺术馆"));
        assertEquals(1, lv3.getAdapter().getCount());
        // After the detail screen has been opened, the same single notice comes back with its dot
        // INVISIBLE, meaning read.
        assertEquals(View.INVISIBLE, row(lv3, 0).findViewById(R.id.tvPoint).getVisibility());
    }

    @Test
    public void personalInfoIsSavedToServerAndShownOnMine() {
        Model.User me = user(ME, "pw", "星星馆");
        // The seeded district and code are what the mine tab shows first; saving later replaces
        // both with Shanghai's values.
        me.city = "海淀区";
        me.address_id = "110108";
        login(me);
        MainActivity main = mine();
        View v = mineView(main);
        waitUntil("the profile", () -> text(v, R.id.tvAddress).endsWith("海淀区"));
        v.findViewById(R.id.llInfo).performClick();
        Activity info = next(main);
        assertEquals("星星馆", text(info, R.id.etMeseurmName));
        ((EditText) info.findViewById(R.id.etMeseurmName)).setText("");
        info.findViewById(R.id.btnSave).performClick();
        // An empty gallery name is refused before any request, so the model and preferences keep
        // 星星馆.
        waitUntil("the refusal", () -> "艺术馆名称不能为空".equals(toast()));
        assertEquals("星星馆", me.gallery.name);
        assertEquals("星星馆", pref().getGalleryName());
        ((EditText) info.findViewById(R.id.etMeseurmName)).setText("小雨的馆");
        ((EditText) info.findViewById(R.id.etChildName)).setText("小雨");
        info.findViewById(R.id.rbFemale).performClick();
        info.findViewById(R.id.llBirthday).performClick();
        // Confirming the date picker without changing it sets the birthday to 2015-03-29.
        click(ShadowDialog.getLatestDialog(), "确定");
        assertEquals("2015-03-29", text(info, R.id.tvBirthday));
        // The city dialog opens only after its data has loaded, so the click is repeated until the
        // latest dialog is a ChangeAddressDialog.
        waitUntil("the city dialog", () -> {
            info.findViewById(R.id.llCity).performClick();
            return ShadowDialog.getLatestDialog() instanceof activity.meseurm.ChangeAddressDialog;
        });
        // Confirming the default city gives 上海市 on screen and address_id 310000 in the model.
        click(ShadowDialog.getLatestDialog(), "确定");
        assertEquals("上海市", text(info, R.id.tvAddress));
        info.findViewById(R.id.btnSave).performClick();
        waitUntil("saved", () -> "修改成功".equals(toast()));
        assertTrue(info.isFinishing());
        assertEquals("小雨的馆", me.gallery.name);
        assertEquals("小雨", me.children_name);
        // Choosing female is stored as gender "0".
        assertEquals("0", me.gender);
        assertEquals("2015-03-29", me.birthday);
        assertEquals("310000", me.address_id);
        assertEquals("小雨的馆", pref().getGalleryName());
        assertEquals("上海市", pref().getCity());
        assertEquals("小雨", text(v, R.id.tvName));
        assertEquals("女 · " + age("2015-03-29") + "岁 · 上海市", text(v, R.id.tvAddress));
    }

    @Test
    public void feedbackNeedsTextAndReachesServer() {
        login(user(ME, "pw", null));
        MainActivity main = mine();
        mineView(main).findViewById(R.id.llFeedBack).performClick();
        Activity fb = next(main);
        fb.findViewById(R.id.btnSubmit).performClick();
        // The empty-text refusal toast is read at once, because it appears before any network
        // call.
        assertEquals("请输入反馈内容", toast());
        ((EditText) fb.findViewById(R.id.etContent)).setText("希望可以上传视频");
        fb.findViewById(R.id.btnSubmit).performClick();
        waitUntil("the thanks", () -> "感谢您的反馈".equals(toast()));
        // The thanks toast appears only after the server has stored the text, and the screen then
        // finishes.
        assertEquals("希望可以上传视频", server.model.feedbacks.get(0));
        assertTrue(fb.isFinishing());
    }

    /**
     * Starts MainActivity, switches to the mine tab, and drains the main looper so that the
     * fragment transaction has been committed before callers look for it.
     */
    private MainActivity mine() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tvMine).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Drains the looper, then returns the view of the first attached MineFragment. It throws
     * AssertionError if the tab was never opened.
     */
    private static View mineView(MainActivity main) {
        ShadowLooper.idleMainLooper();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MineFragment) return f.getView();
        throw new AssertionError("no mine tab");
    }

    /**
     * Tapping the avatar opens a chooser dialog, and choice is the exact label to tap. Returns the
     * intent the app started for a result, to which the caller replies with receiveResult.
     */
    private Intent pickAvatar(MainActivity main, String choice) {
        mineView(main).findViewById(R.id.ivLogo).performClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog(), choice);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private void assertOpensGallery(Activity act, ListView lv, Model.User u) {
        // The click position adds the header count, so row 0 maps to adapter position 0 after any
        // headers. The started intent must carry the followed user's id under id.
        lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(MeseurmDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(u.id, intent.getStringExtra("id"));
    }

    /**
     * Checks the opened screen's class, then waits until its lvMsg list holds a row whose text is
     * exactly row.
     */
    private void assertList(Activity list, Class<?> type, String row) {
        assertEquals(type, list.getClass());
        ListView lv = list.findViewById(R.id.lvMsg);
        waitUntil(type.getSimpleName() + " rows", () -> texts(lv).contains(row));
    }

    /**
     * Adds the follow at index 0 so that the newest follow comes first, and returns it so a test
     * can check its read flag later.
     */
    private Model.Follow follow(Model.User from, Model.User to) {
        Model.Follow f = new Model.Follow();
        f.from = from;
        f.to = to;
        f.created_at = AT;
        server.model.follows.add(0, f);
        return f;
    }

    /**
     * Inserts at the head of the votes list in the same way as follow().
     */
    private Model.Vote vote(Model.User u, Model.Work w) {
        Model.Vote v = new Model.Vote();
        v.user = u;
        v.work = w;
        v.created_at = AT;
        server.model.votes.add(0, v);
        return v;
    }

    /** Row i of a list (headers not counted), laid out as the screen shows it. */
    private static View row(ListView lv, int i) {
        // Child indexes are counted from the first visible position, so with one header and
        // nothing scrolled, i = 0 gives child 1. The result is null when that row is not laid out.
        ShadowLooper.idleMainLooper();
        return lv.getChildAt(i + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    private static String text(View root, int id) {
        // The id must name a TextView, otherwise the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * The assertion message is the label itself, so a missing button names the text that was
     * looked for. Idling afterwards runs the click's posted work.
     */
    private static void click(Dialog dialog, String text) {
        View v = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search in child order for the first TextView whose whole text equals the given
     * text. Returns null if none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static int age(String birthday) {
        // Counts whole years only, so on the day before a birthday the age is still the previous
        // year.
        return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
    }

    private static byte[] jpeg(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a size-by-size black image as JPEG. TYPE_INT_RGB is used because the JPEG writer
        // takes no alpha channel.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
