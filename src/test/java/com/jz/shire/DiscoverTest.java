/*
 * Drives the discover screens end to end against the stub server. Each test seeds users,
 * galleries, works, votes, follows and comments straight into server.model, starts an activity,
 * then polls the main looper until the rows or texts it expects appear. The seeding helpers here
 * build on AppTest's user and work. The scroll helpers reach into private listener fields to
 * simulate a drag or a pull-to-refresh, then idle the looper past the 2000 ms delay the lists wait
 * before loading. The location the app reads sits in static fields of KShireApplication, so
 * resetLocation clears it after every test.
 */
package com.jz.shire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import application.KShireApplication;

import activity.discover.CommentActivity;
import activity.discover.FastScanActivity;
import activity.discover.GalleryActivity;
import activity.discover.MeseurmDetailsActivity;
import activity.discover.MulUploadActivity;
import activity.meseurm.GalleryDetailsActivity;
import activity.mine.LoginActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jz.shire.wxapi.WXEntryActivity;

import entity.WorksBean;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discover lists, a gallery, its quick grid, a work, comments and the share callbacks. */
public class DiscoverTest extends AppTest {
    /**
     * Counter behind the unique mobile numbers that gallery makes. JUnit builds a fresh test
     * instance per test, so it restarts at 0 each time, giving 13700000000, then 13700000001, and
     * so on.
     */
    private int seq;

    @Test
    public void newListPagesRefreshesAndOpensGallery() throws Exception {
        // Eleven galleries, one more than a page. user() inserts each at the head, so 馆10 is the
        // newest and should open page 1, and 馆0 should be the only row on page 2.
        for (int i = 0; i < 11; i++) gallery("馆" + i, 2);
        // This gallery has one shown and one hidden work and is created last. If the new list took
        // it in, it would be row 0; the assertion below expects it to be absent.
        Model.User few = gallery("少", 1);
        work(few, "未展出", false, false);
        MainActivity main = start(MainActivity.class);
        ListView lv = list(main, 0);
        // Polling is needed because each page comes back on a background thread and only lands
        // once the main looper runs.
        waitUntil("page 1", () -> rows(lv, R.id.tvName).size() == 10);
        assertEquals("馆10 · 艺术馆", rows(lv, R.id.tvName).get(0));
        loadMore(lv);
        waitUntil("page 2 appended", () -> rows(lv, R.id.tvName).size() == 11);
        assertEquals("馆0 · 艺术馆", rows(lv, R.id.tvName).get(10));
        assertFalse(rows(lv, R.id.tvName).contains("少 · 艺术馆"));
        // A drag while already at the last row asks once more. With nothing left, the footer text
        // appears and the count stays at 11 instead of growing.
        dragAtEnd(lv);
        waitUntil("the end", () -> texts(lv).contains("没有更多了"));
        assertEquals(11, rows(lv, R.id.tvName).size());

        Model.User newest = gallery("新馆", 2);
        // Pull-to-refresh must replace the list, not append to it: it goes back to 10 rows with
        // the newest gallery first.
        refresh(main, 0);
        waitUntil("page 1 replaces", () -> rows(lv, R.id.tvName).get(0).equals("新馆 · 艺术馆"));
        assertEquals(10, rows(lv, R.id.tvName).size());
        // Builds row 0's view afresh and clicks it. The started intent carries the gallery owner's
        // user id under "id".
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MeseurmDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newest.id, open.getStringExtra("id"));
    }

    @Test
    public void hotNearAndFollowedLists() throws Exception {
        // Votes decide the hot order. 甲 gets two (from me and from 乙), 乙 gets one and 丙 none, so
        // the hot tab must read 甲, 乙, 丙.
        Model.User a = gallery("甲", 2), b = gallery("乙", 2), c = gallery("丙", 2), me = user("13900000000", "pw", null);
        a.latitude = 39.9;
        a.longitude = 116.4;
        b.latitude = 31.2;
        b.longitude = 121.5;
        c.latitude = 30.3;
        c.longitude = 120.2;
        vote(me, server.model.worksOf(a, true).get(0));
        vote(b, server.model.worksOf(a, true).get(1));
        vote(me, server.model.worksOf(b, true).get(0));
        follow(me, a);
        follow(me, c);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tvHot).performClick();
        waitUntil("hot by praises", () -> String.join(",", rows(list(main, 1), R.id.tvName)).equals("甲 · 艺术馆,乙 · 艺术馆,丙 · 艺术馆"));
        // the user allows location when the main screen asks, and the device then has a fix
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, org.robolectric.Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request but does not answer it, so the grant is set
        // and the result callback is invoked by hand.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Distances from 31.0, 121.4: 乙 at 31.2, 121.5 is about 0.2° away, 丙 at 30.3, 120.2 about
        // 1.4°, and 甲 at 39.9, 116.4 about 10°. Hence the near order 乙, 丙, 甲.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.0);
        fix.setLongitude(121.4);
        fix.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        // KShireApplication.mLat is static, which is why resetLocation zeroes it after each test.
        waitUntil("the app to take the fix", () -> KShireApplication.mLat == 31.0);
        main.findViewById(R.id.tvDistance).performClick();
        // The near tab is refreshed after the position arrives so that its query uses the new
        // coordinates.
        refresh(main, 2);
        waitUntil("near by distance", () -> String.join(",", rows(list(main, 2), R.id.tvName)).equals("乙 · 艺术馆,丙 · 艺术馆,甲 · 艺术馆"));

        main.findViewById(R.id.tvAttention).performClick();
        // Read at once with no wait: while logged out, the followed tab holds no rows.
        assertTrue(rows(list(main, 3), R.id.tvName).isEmpty());
        // Tapping the mine tab while logged out leads to LoginActivity. Its form is filled and
        // submitted, so this login goes through the UI rather than through login().
        main.findViewById(R.id.tvMine).performClick();
        Activity login = next(main);
        assertEquals(LoginActivity.class, login.getClass());
        ((TextView) login.findViewById(R.id.etPhone)).setText(me.mobile);
        ((TextView) login.findViewById(R.id.etPassword)).setText("pw");
        login.findViewById(R.id.btnMorph1).performClick();
        // Only 甲 and 丙 are followed by me, and the expected order puts 丙 first.
        waitUntil("followed galleries", () -> String.join(",", rows(list(main, 3), R.id.tvName)).equals("丙 · 艺术馆,甲 · 艺术馆"));
        // after a load-more at the end, another user logs in: the list starts again from page 1
        dragAtEnd(list(main, 3));
        Model.User other = user("13900000001", "pw", null);
        follow(other, b);
        login(other);
        waitUntil("the other user's galleries", () -> String.join(",", rows(list(main, 3), R.id.tvName)).equals("乙 · 艺术馆"));
    }

    @Test
    public void galleryFollowPraiseAndEntries() {
        // worksOf(owner, true).get(0) is the work expected at pager position 1, right after the
        // cover at position 0.
        Model.User owner = gallery("星星", 2), me = user("13900000000", "pw", null);
        Model.Work first = server.model.worksOf(owner, true).get(0);
        login(me);
        MeseurmDetailsActivity a = details(owner);
        RecyclerView pager = a.findViewById(R.id.viewpager);
        String cover = texts(pager);
        assertTrue(cover, cover.contains("《星星 · 艺术馆》") && cover.contains("2幅作品") && cover.contains("星星的孩子"));
        // The counter reads n/2, where n is the pager position, so the cover page shows 0/2.
        assertEquals("0/2", text(a, R.id.tvCount));
        TextView follow = pager.findViewById(R.id.btnAttention);
        assertEquals("+  关注", follow.getText().toString());
        follow.performClick();
        waitUntil("followed", () -> follow.getText().toString().equals("取消关注"));
        // Each toggle is checked both on screen and in the server model, so the request must
        // really reach the stub server.
        assertTrue(server.model.follow(me, owner) != null);
        follow.performClick();
        waitUntil("unfollowed", () -> follow.getText().toString().equals("+  关注"));
        assertNull(server.model.follow(me, owner));

        pager.smoothScrollToPosition(1);
        waitUntil("work 1", () -> text(a, R.id.tvCount).equals("1/2"));
        assertTrue(texts(pager).contains(first.name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llPraise).getVisibility());
        a.findViewById(R.id.llPraise).performClick();
        waitUntil("praised", () -> text(a, R.id.tvPraise).equals("1"));
        assertTrue(server.model.vote(me, first) != null);
        a.findViewById(R.id.llPraise).performClick();
        waitUntil("unpraised", () -> text(a, R.id.tvPraise).equals("0"));
        assertNull(server.model.vote(me, first));

        a.findViewById(R.id.llComment).performClick();
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(first.id, comments.getStringExtra("id"));
        // Item 0 of the share sheet ends in a toast holding the work's name and its collection?id=
        // link, which the assertion reads.
        a.findViewById(R.id.ivShow).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享到", shadowOf(share).getTitle().toString());
        shadowOf(share).clickOnItem(0);
        assertTrue(toast(), toast().contains(first.name) && toast().contains("collection?id=" + first.id));

        // Opening the 3D gallery loads the owner's works anew. Its first page shows the work name,
        // two spaces, then 1/2.
        a.findViewById(R.id.iv3d).performClick();
        Activity g = next(a);
        assertEquals(GalleryActivity.class, g.getClass());
        ViewPager vp = g.findViewById(R.id.vpGallery);
        waitUntil("3D works", () -> vp.getAdapter() != null && vp.getAdapter().getCount() == 2);
        waitUntil("3D first work", () -> texts(vp).contains(first.name + "  1/2"));
        // Still on the details activity: the quick-grid button opens FastScanActivity keyed by the
        // owner's user id, not by a work id.
        a.findViewById(R.id.ivFastScan).performClick();
        Intent grid = shadowOf(a).getNextStartedActivity();
        assertEquals(FastScanActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(owner.id, grid.getStringExtra("id"));
    }

    @Test
    public void galleryLoggedOutOwnAndMissing() {
        Model.User owner = gallery("星星", 2), none = user("13900000001", "pw", null);
        MeseurmDetailsActivity a = details(owner);
        // While logged out, the praise button asks the user to log in instead of calling the
        // server, so no vote is stored.
        a.findViewById(R.id.llPraise).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.getContentView().getText().toString().contains("您还未登录"));
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.model.votes.isEmpty());

        // On the owner's own gallery, the follow button turns into a work chooser that opens
        // MulUploadActivity.
        login(owner);
        MeseurmDetailsActivity own = details(owner);
        TextView choose = own.findViewById(R.id.viewpager).findViewById(R.id.btnAttention);
        assertEquals("选择作品", choose.getText().toString());
        choose.performClick();
        assertEquals(MulUploadActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());

        // This user has no gallery, so the details screen toasts 艺术馆不存在 and finishes itself.
        MeseurmDetailsActivity missing = start(MeseurmDetailsActivity.class, new Intent().putExtra("id", none.id));
        waitUntil("closed", missing::isFinishing);
        assertEquals("艺术馆不存在", toast());
    }

    @Test
    public void galleryVoicePlaysOnlyOnceDownloadedAndRetriesAFailedDownload() {
        Model.User owner = user("13800000000", "pw", "星星");
        Model.Work voiced = work(owner, "大象", true, true);
        // The recording is taken off the server so that the first tap's download fails. It is put
        // back before the second tap.
        byte[] sound = server.model.files.remove(voiced.record);
        File file = new File(Environment.getExternalStorageDirectory(), "shire/" + voiced.id + ".3gp");
        // lengthsPlayed records the file's length each time a player gets a source. So [5] below
        // means all 5 bytes of "voice" were on disk before playback began, and an empty list means
        // nothing played.
        List<Long> given = lengthsPlayed(file);
        MeseurmDetailsActivity a = details(owner);
        RecyclerView pager = a.findViewById(R.id.viewpager);
        pager.smoothScrollToPosition(1);
        waitUntil("work 1", () -> text(a, R.id.tvCount).equals("1/1"));
        // The voice button lives in the work page's view holder at adapter position 1, reachable
        // only after scrolling there.
        android.widget.ImageView voice = pager.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivVoice);
        voice.performClick();
        // A failed download must leave no partial or empty file behind; otherwise the next tap
        // could play it instead of fetching again.
        waitUntil("failed download leaves no file", () -> !file.exists());
        assertTrue(given.isEmpty());
        server.model.files.put(voiced.record, sound);
        voice.performClick();
        waitUntil("played", () -> !given.isEmpty());
        assertEquals("[5]", given.toString());
        assertTrue(((AnimationDrawable) voice.getDrawable()).isRunning());
    }

    @Test
    public void quickGridPraiseCommentOpenAndEmpty() {
        // me owns an empty gallery named 空空, used at the end to show the no-data view.
        Model.User owner = gallery("星星", 2), me = user("13900000000", "pw", "空空");
        Model.Work first = server.model.worksOf(owner, true).get(0);
        login(me);
        FastScanActivity f = start(FastScanActivity.class, new Intent().putExtra("id", owner.id));
        AdapterView<?> grid = f.findViewById(R.id.staggerdGridView);
        waitUntil("grid", () -> grid.getAdapter().getCount() == 2);
        assertTrue(texts(f.getWindow().getDecorView()).contains("星星"));
        // cell builds position 0's view afresh from the adapter on each call, so the praise count
        // read afterwards reflects the adapter's current data.
        cell(grid, R.id.llPraise).performClick();
        waitUntil("praised", () -> ((TextView) cell(grid, R.id.tvPraise)).getText().toString().equals("1"));
        assertTrue(server.model.vote(me, first) != null);
        cell(grid, R.id.llPraise).performClick();
        waitUntil("unpraised", () -> ((TextView) cell(grid, R.id.tvPraise)).getText().toString().equals("0"));
        assertNull(server.model.vote(me, first));

        cell(grid, R.id.llComment).performClick();
        Intent comments = shadowOf(f).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(first.id, comments.getStringExtra("id"));
        // Clicking a grid cell opens GalleryDetailsActivity for that work, showing its name.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity work = next(f);
        assertEquals(GalleryDetailsActivity.class, work.getClass());
        assertEquals(first.name, text(work, R.id.tvName));

        // me's gallery has no works, so the grid shows its no-data view, which also leads into
        // MulUploadActivity.
        FastScanActivity empty = start(FastScanActivity.class, new Intent().putExtra("id", me.id));
        waitUntil("no works", () -> empty.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.llNoData).performClick();
        assertEquals(MulUploadActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void workShowsStoryAndPlaysDownloadedVoice() throws Exception {
        Model.User owner = user("13800000000", "pw", "星星");
        // work() inserts at the head, so voiced, made second, is grid cell 0 and silent is cell 1.
        // The screen should show the date part of created_at, its first ten characters.
        Model.Work silent = work(owner, "小猫", true, false), voiced = work(owner, "大象", true, true);
        voiced.address = "上海市徐汇区";
        FastScanActivity f = start(FastScanActivity.class, new Intent().putExtra("id", owner.id));
        AdapterView<?> grid = f.findViewById(R.id.staggerdGridView);
        waitUntil("grid", () -> grid.getAdapter().getCount() == 2);
        // A null view is enough here. The click goes through the item listener, which passes the
        // work on as a serialized WorksBean under "model".
        grid.performItemClick(null, 0, 0);
        Activity w = next(f);
        assertEquals(voiced.name, ((WorksBean) w.getIntent().getSerializableExtra("model")).getName());
        String shown = texts(w.getWindow().getDecorView());
        assertTrue(shown, shown.contains("大象") && shown.contains("#创作故事#大象的故事") && shown.contains(voiced.created_at.substring(0, 10))
                && shown.contains("上海市徐汇区"));

        File file = new File(Environment.getExternalStorageDirectory(), "shire/" + voiced.id + ".3gp");
        assertFalse(file.exists());
        List<Long> given = lengthsPlayed(file);
        View voice = w.findViewById(R.id.ivVoice);
        byte[] sound = server.model.files.remove(voiced.record);
        voice.performClick();
        waitUntil("failed download leaves no empty file", () -> !file.exists());
        server.model.files.put(voiced.record, sound);
        voice.performClick();
        waitUntil("played", () -> !given.isEmpty());
        assertEquals("[5]", given.toString());
        // The downloaded file lands under external storage at shire/<work id>.3gp and holds the
        // server's bytes unchanged.
        assertEquals("voice", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(((AnimationDrawable) ((android.widget.ImageView) voice).getDrawable()).isRunning());
        // The stub player's media info gives a 1000 ms duration, so idling 1100 ms lets playback
        // end and the animation be replaced.
        idleFor(1100);
        assertFalse(((android.widget.ImageView) voice).getDrawable() instanceof AnimationDrawable);

        grid.performItemClick(null, 1, 1);
        Activity quiet = next(f);
        assertEquals(silent.name, text(quiet, R.id.tvName));
        // A work without a recording hides the voice button entirely rather than disabling it.
        assertEquals(View.GONE, quiet.findViewById(R.id.ivVoice).getVisibility());
    }

    @Test
    public void commentsPageAndAdd() throws Exception {
        Model.User owner = gallery("星星", 2), me = user("13900000000", "pw", "月亮");
        Model.Work w = server.model.worksOf(owner, true).get(0);
        // Twelve comments, each inserted at the head, so 评论11 is the newest. Page 1 shows 评论11
        // down to 评论2, and page 2 appends 评论1 and 评论0.
        for (int i = 0; i < 12; i++) {
            Model.Comment c = new Model.Comment();
            c.id = server.model.nextId();
            c.user = owner;
            c.work = w;
            c.text = "评论" + i;
            c.created_at = "2024-03-05 10:00:00";
            server.model.comments.add(0, c);
        }
        CommentActivity out = start(CommentActivity.class, new Intent().putExtra("id", w.id));
        ListView lv = out.findViewById(R.id.lvComment);
        waitUntil("page 1", () -> rows(lv, R.id.tvContent).size() == 10);
        assertEquals("评论11", rows(lv, R.id.tvContent).get(0));
        loadMore(lv);
        waitUntil("page 2 appended", () -> rows(lv, R.id.tvContent).size() == 12);
        assertEquals("评论0", rows(lv, R.id.tvContent).get(11));
        loadMore(lv);
        waitUntil("the end", () -> texts(lv).contains("没有更多了"));
        ((TextView) out.findViewById(R.id.etComment)).setText("好看");
        out.findViewById(R.id.btnAddComment).performClick();
        // While logged out, the add is refused before any request, and the server still holds
        // twelve comments.
        waitUntil("refused", () -> "请登录".equals(toast()));
        assertEquals(12, server.model.comments.size());

        login(me);
        CommentActivity in = start(CommentActivity.class, new Intent().putExtra("id", w.id));
        ListView lv2 = in.findViewById(R.id.lvComment);
        waitUntil("page 1", () -> rows(lv2, R.id.tvContent).size() == 10);
        in.findViewById(R.id.btnAddComment).performClick();
        waitUntil("empty refused", () -> "评论内容不能为空".equals(toast()));
        ((TextView) in.findViewById(R.id.etComment)).setText("画得真好 100%+");
        in.findViewById(R.id.btnAddComment).performClick();
        waitUntil("added", () -> rows(lv2, R.id.tvContent).get(0).equals("画得真好 100%+"));
        assertEquals("评论成功!", toast());
        assertEquals("画得真好 100%+", server.model.comments.get(0).text);
        assertEquals(me, server.model.comments.get(0).user);
        // A successful add clears the input box.
        assertEquals("", text(in, R.id.etComment));
    }

    @Test
    public void shareCallbacksAreDeclaredAndFinish() throws Exception {
        for (Class<? extends Activity> c : java.util.Arrays.asList(WBShareActivity.class, WXEntryActivity.class)) {
            // getActivityInfo throws NameNotFoundException for an activity the manifest lacks, so
            // this call alone checks that each callback is declared.
            RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), c), 0);
            // Started with an empty intent, each callback activity must finish at once.
            assertTrue(start(c).isFinishing());
        }
    }

    @After
    public void resetLocation() {
        // Location is static app state that AppTest does not reset. Zeroing it keeps the position
        // simulated in the hot/near test out of later tests.
        KShireApplication.mLat = KShireApplication.mLng = 0;
    }

    /**
     * A gallery owner whose shown works are named name的画0, name的画1 and so on; the last one made
     * comes first in the model.
     */
    private Model.User gallery(String name, int shown) {
        Model.User u = user("1370000" + String.format("%04d", seq++), "pw", name);
        for (int i = 0; i < shown; i++) work(u, name + "的画" + i, true, false);
        return u;
    }

    /**
     * Votes and follows are written straight into the model, bypassing the app, so the seeds exist
     * before any screen loads.
     */
    private void vote(Model.User u, Model.Work w) {
        Model.Vote v = new Model.Vote();
        v.user = u;
        v.work = w;
        v.created_at = "2024-03-05 10:00:00";
        server.model.votes.add(v);
    }

    private void follow(Model.User from, Model.User to) {
        Model.Follow f = new Model.Follow();
        f.from = from;
        f.to = to;
        f.created_at = "2024-03-05 10:00:00";
        server.model.follows.add(f);
    }

    /**
     * Waits for the cover's follow button, which appears only once the gallery has loaded into the
     * pager.
     */
    private MeseurmDetailsActivity details(Model.User u) {
        MeseurmDetailsActivity a = start(MeseurmDetailsActivity.class, new Intent().putExtra("id", u.id));
        RecyclerView pager = a.findViewById(R.id.viewpager);
        waitUntil("cover", () -> pager.findViewById(R.id.btnAttention) != null);
        return a;
    }

    /**
     * The fragment index matches the tab as these tests use them: 0 new, 1 hot, 2 near, 3
     * followed.
     */
    private static ListView list(MainActivity main, int tab) {
        return main.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.listview);
    }

    /** The given text of every data row (footer excluded). */
    private static java.util.List<String> rows(ListView lv, int id) {
        java.util.List<String> l = new java.util.ArrayList<>();
        Adapter a = lv.getAdapter();
        // Assumes the footers sit after all data rows. Each row is built anew with getView rather
        // than read from the screen.
        for (int i = 0; i < a.getCount() - lv.getFooterViewsCount(); i++)
            l.add(((TextView) a.getView(i, null, lv).findViewById(id)).getText().toString());
        return l;
    }

    private static View cell(AdapterView<?> grid, int id) {
        return grid.getAdapter().getView(0, null, grid).findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The user scrolls to the last row, which asks for the next page after the 2000 ms delay. */
    private void loadMore(ListView lv) throws Exception {
        // Unlike dragAtEnd, the drag starts before the list moves, so the last row is reached
        // during a drag.
        startDrag(lv);
        lv.setSelection(lv.getCount() - 1);
        waitUntil("bottom", () -> lv.getLastVisiblePosition() == lv.getCount() - 1);
        idleFor(2000);
    }

    /** The list already stands at its last row and the user drags it on: only the scroll state changes. */
    private void dragAtEnd(ListView lv) throws Exception {
        lv.setSelection(lv.getCount() - 1);
        waitUntil("bottom", () -> lv.getLastVisiblePosition() == lv.getCount() - 1);
        // Here the drag begins with the list already at its end, so the listener sees only a state
        // change.
        startDrag(lv);
        idleFor(2000);
    }

    /** A finger starts dragging the list: its scroll state leaves idle. */
    private static void startDrag(ListView lv) throws Exception {
        // A private framework field is read by reflection; NoSuchFieldException here means the
        // platform names it differently.
        Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((android.widget.AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    /** Pulls the list down: the refresh listener, then its 2000 ms delay. */
    private void refresh(MainActivity main, int tab) throws Exception {
        SwipeRefreshLayout s = main.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.swipe_container);
        // Calls the private refresh listener directly, skipping the pull gesture and its
        // animation.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
        idleFor(2000);
    }
}
