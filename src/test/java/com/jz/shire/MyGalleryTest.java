/*
 * Robolectric tests for the gallery tab: creating a gallery, publishing and editing works with
 * photos, voice and place, managing my works, setting the cover and choosing which works the
 * gallery shows. Each test seeds users and works in server.model, logs in, and either opens the
 * tab through myWorks() or starts a screen directly, then checks both the UI and the model. NATIVE
 * graphics mode makes bitmaps hold real pixels, so picture sizes and colours reach the server as
 * they were drawn. The tall screen qualifier lays out many list rows, and the paging test
 * overrides it with a shorter screen. myWorks() stores the tab's view in worksView, which row()
 * and the tests then read.
 */
package com.jz.shire;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import activity.discover.CommentActivity;
import activity.discover.FastScanActivity;
import activity.discover.MulUploadActivity;
import activity.meseurm.AddMeseurmActivity;
import activity.meseurm.ChangeAddressDialog;
import activity.meseurm.PraiseListActivity;
import activity.meseurm.PublishActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import fragments.MeseurmFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.Model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Create my gallery, publish or edit a work, my works, choose works for the gallery. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class MyGalleryTest extends AppTest {
    /**
     * Root view of the MeseurmFragment, set by myWorks(). It is null until then, and row() and
     * several tests depend on it.
     */
    private View worksView;

    @Test
    public void createGalleryFromMyWorks() {
        Model.User u = user("13800000001", "pw1234", null);
        work(u, "小猫", false, false);
        Activity main = myWorks(u);
        // row(-1) is the list header, which shows the create-gallery entry while the user has no
        // gallery.
        View header = row(-1);
        assertTrue(texts(header).contains("创建艺术馆"));
        header.findViewById(R.id.llHeader).performClick();
        Activity add = next(main);
        assertEquals(AddMeseurmActivity.class, add.getClass());

        click(add, R.id.btnCreate);
        waitUntil("refusal", () -> "艺术馆名称不能为空".equals(toast()));
        assertNull(u.gallery);

        type(add, R.id.etMeseurmName, "乐乐馆");
        type(add, R.id.etChildName, "乐乐");
        click(add, R.id.llFemale);
        click(add, R.id.llBirthday);
        // Confirming the unchanged date picker gives 2015-03-29.
        tap(dialog(), "确定");
        assertEquals("2015-03-29", text(add, R.id.tvBirthday));
        // The city dialog appears only once its data has loaded, so the click is retried until it
        // does.
        waitUntil("cities", () -> {
            click(add, R.id.llCity);
            return ShadowDialog.getLatestDialog() instanceof ChangeAddressDialog;
        });
        tap(dialog(), "确定");
        assertEquals("上海市", text(add, R.id.tvAddress));
        click(add, R.id.llCity);
        // The wheels are collected depth-first, and one step down on each of the first two moves
        // the default 上海市 to 江苏省苏州市.
        List<NumberPicker> pickers = pickers(dialog(), new ArrayList<>());
        scroll(pickers.get(0));
        scroll(pickers.get(1));
        tap(dialog(), "确定");
        assertEquals("江苏省苏州市", text(add, R.id.tvAddress));
        click(add, R.id.btnCreate);
        waitUntil("created", add::isFinishing);

        assertEquals("乐乐馆", u.gallery.name);
        // The model has to hold the child's name, female gender as "0", the birthday, the city and
        // its code 320500.
        assertEquals("乐乐 0 2015-03-29 苏州市 320500", u.children_name + " " + u.gender + " " + u.birthday + " " + u.city + " " + u.address_id);
        assertTrue(pref().getHasGallery());
        assertEquals("乐乐馆", pref().getGalleryName());
        assertTrue(texts(row(-1)).contains("乐乐馆 · 艺术馆"));
    }

    @Test
    public void publishWorkWithCameraVoiceAndPlace() throws Exception {
        Model.User u = user("13800000002", "pw1234", "星星馆");
        // Recording and the camera photo both need external storage to be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = myWorks(u);
        PublishActivity p = publishFromMain(main, "大海");
        type(p, R.id.etIntroduce, "第一次看海");

        // A first recording is made and deleted, which hides the voice panel. The second recording
        // is the one that must be uploaded.
        record(p, "first try".getBytes());
        click(p, R.id.ivDelete);
        assertEquals(View.GONE, p.findViewById(R.id.rlVoice).getVisibility());
        byte[] voice = "recorded voice".getBytes();
        record(p, voice);
        assertTrue(text(p, R.id.tvSeconds).endsWith("＇"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.rlVoice).getVisibility());

        click(p, R.id.llLocation);
        Activity loc = next(p);
        type(loc, R.id.etLocation, "上海市徐汇区");
        click(loc, R.id.btnConfirm);
        assertEquals("上海市徐汇区", text(p, R.id.tvLocation));

        click(p, R.id.tvOk);
        waitUntil("published", p::isFinishing);
        Model.Work w = server.model.works.get(0);
        assertEquals("大海 第一次看海 上海市徐汇区 true", w.name + " " + w.description + " " + w.address + " " + w.shown);
        Model.Picture pic = w.images.get(0);
        // The uploaded camera photo's size is recorded by the server as width by height.
        assertEquals("480x640", pic.width + "x" + pic.height);
        // The server stores the recording under the work's record key, and its bytes must equal
        // those written before recording stopped.
        assertArrayEquals(voice, server.model.files.get(w.record));

        PublishActivity second = publishFromMain(main, "小船");
        // This recording is abandoned by tapping outside the panel, so the second work is
        // published with an empty record.
        record(second, null);
        click(second, R.id.tvOk);
        waitUntil("second published", second::isFinishing);
        // New works are inserted at the head of the list, so the newer 小船 comes first.
        assertEquals("小船 大海", server.model.works.get(0).name + " " + server.model.works.get(1).name);
        assertEquals("", server.model.works.get(0).record);
        waitUntil("both in my works", () -> texts(worksView).contains("小船") && texts(worksView).contains("大海"));
    }

    @Test
    public void withoutGalleryPublishedWorkStaysOutAndPuttingInAsksToCreate() throws Exception {
        Model.User u = user("13800000003", "pw1234", null);
        Activity main = myWorks(u);
        // The empty-works layout is visible while the user has no works.
        assertEquals(View.VISIBLE, worksView.findViewById(R.id.layoutNoWorks).getVisibility());

        PublishActivity p = start(PublishActivity.class);
        click(p, R.id.tvOk);
        waitUntil("refusal", () -> "请选择作品图片".equals(toast()));
        // The refusal leaves the button labelled 发布 and enabled, so the user can try again.
        assertEquals("发布", text(p, R.id.tvOk));
        assertTrue(p.findViewById(R.id.tvOk).isEnabled());

        // Turning on show-in-gallery without a gallery brings up the create-gallery prompt
        // instead.
        click(p, R.id.toggleButton);
        assertTrue(dialogSays("还未创建展馆"));
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        album.mkdirs();
        // The album choice is expected to pick up this image, whose size and colour come back from
        // the server as 300x200 and 42a5f5.
        Files.write(new File(album, "drawing.png").toPath(), png(300, 200, 0xFF42A5F5));
        click(p, R.id.ivLogo);
        idleFor(100);
        tap(dialog(), "从相册选择");
        type(p, R.id.etName, "彩虹");
        click(p, R.id.tvOk);
        waitUntil("published", p::isFinishing);
        Model.Work w = server.model.works.get(0);
        Model.Picture pic = w.images.get(0);
        // Expected: not shown and no record, which leaves an empty field between the two spaces.
        assertEquals("彩虹 false  300x200 42a5f5", w.name + " " + w.shown + " " + w.record + " " + pic.width + "x" + pic.height + " " + pic.preload_color);

        waitUntil("my works refreshed", () -> worksView.findViewById(R.id.layoutNoWorks).getVisibility() == View.GONE);
        row(0).findViewById(R.id.llOption).performClick();
        tap(popup(), "加入艺术馆");
        waitUntil("create dialog", () -> dialogSays("还未创建展馆"));
        // Confirming the prompt opens gallery creation, and the work stays out of the gallery.
        positive();
        assertEquals(AddMeseurmActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(w.shown);
    }

    @Test
    public void editWorkFromMyWorksRemovesRecording() throws Exception {
        Model.User u = user("13800000004", "pw1234", "月亮馆");
        Model.Work w = work(u, "雨天", true, true);
        Activity main = myWorks(u);
        row(0).findViewById(R.id.llOption).performClick();
        tap(popup(), "编辑");
        Activity p = next(main);
        assertEquals(PublishActivity.class, p.getClass());
        assertEquals("雨天的故事", text(p, R.id.etIntroduce));
        assertEquals(View.VISIBLE, p.findViewById(R.id.rlVoice).getVisibility());
        // The app keeps a downloaded recording under shire/ named by the work id. lengthsPlayed
        // collects this file's length each time it is played.
        File f = new File(Environment.getExternalStorageDirectory(), "shire/" + w.id + ".3gp");
        List<Long> given = lengthsPlayed(f);
        click(p, R.id.rlVoice);
        waitUntil("played", () -> !given.isEmpty());
        // The seeded recording is 5 bytes long, so one play of it reads [5].
        assertEquals("[5]", given.toString());
        click(p, R.id.ivDelete);
        record((PublishActivity) p, "new voice".getBytes());
        File recorded = new File(Environment.getExternalStorageDirectory(), "audiorecord.3gp");
        // The new recording is given a one-second duration so that the player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(p, R.id.rlVoice);
        assertEquals("[5]", given.toString()); // the new recording plays, not the old one

        type(p, R.id.etName, "雨后");
        // Deleting the voice before saving clears the record, while the seeded picture path
        // upload/seed stays.
        click(p, R.id.ivDelete);
        click(p, R.id.tvOk);
        waitUntil("updated", p::isFinishing);
        assertEquals("雨后 true  upload/seed", w.name + " " + w.shown + " " + w.record + " " + w.images.get(0).full_path);
        // The edit updates the existing work in place and does not add a new one.
        assertEquals(1, server.model.works.size());
        waitUntil("list refreshed", () -> texts(row(0)).contains("雨后"));
    }

    @Test
    public void myWorksListGridShowHideAndDelete() {
        Model.User u = user("13800000005", "pw1234", "太阳馆");
        Model.Work a = work(u, "花朵", true, false);
        Model.Work b = work(u, "小树", false, false);
        Activity main = myWorks(u);
        assertTrue(texts(row(-1)).contains("2幅作品"));
        // The newer 小树 is row 0. The eye mark ivGuan appears only on the shown work, 花朵.
        assertTrue(texts(row(0)).contains("小树"));
        assertTrue(texts(row(1)).contains("花朵"));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.ivGuan).getVisibility());

        // flScan on the header switches to the grid view, and the same control inside the grid
        // switches back to the list.
        row(-1).findViewById(R.id.flScan).performClick();
        assertEquals(View.GONE, worksView.findViewById(R.id.swipe_container).getVisibility());
        View grid = worksView.findViewById(R.id.swipe_container2);
        assertEquals(View.VISIBLE, grid.getVisibility());
        idleFor(100);
        assertTrue(texts(grid).contains("花朵"));
        ((ViewGroup) worksView.findViewById(R.id.staggerdGridView)).getChildAt(0).findViewById(R.id.flScan).performClick();
        assertEquals(View.VISIBLE, worksView.findViewById(R.id.swipe_container).getVisibility());

        row(1).findViewById(R.id.llOption).performClick();
        tap(popup(), "撤下艺术馆");
        // The toast confirms the removal, and the eye mark on 花朵's row then disappears.
        waitUntil("taken out", () -> "已撤下展馆".equals(toast()));
        assertFalse(a.shown);
        idleFor(100);
        assertEquals(View.GONE, row(1).findViewById(R.id.ivGuan).getVisibility());
        row(0).findViewById(R.id.llOption).performClick();
        tap(popup(), "加入艺术馆");
        waitUntil("put in", () -> "已加入展馆".equals(toast()));
        assertTrue(b.shown);

        row(0).findViewById(R.id.llOption).performClick();
        tap(popup(), "删除");
        // Delete asks for confirmation, and only the positive button removes the work.
        positive();
        waitUntil("deleted", () -> texts(row(-1)).contains("1幅作品"));
        assertEquals(a, server.model.works.get(0));
        assertEquals(1, server.model.works.size());
        assertTrue(texts(row(0)).contains("花朵"));

        row(0).findViewById(R.id.llOption).performClick();
        tap(popup(), "删除");
        positive();
        // Deleting the last work brings back the empty layout and a count of 0.
        waitUntil("all deleted", () -> worksView.findViewById(R.id.layoutNoWorks).getVisibility() == View.VISIBLE);
        assertTrue(texts(row(-1)).contains("0幅作品"));
        assertTrue(server.model.works.isEmpty());

        // the server forgot the session: one auto-login, then the list asks again
        server.model.sessions.clear();
        work(u, "新芽", true, false);
        // Posting "commond" on the EventBus makes the list reload. The cleared session forces one
        // automatic login, which leaves exactly one new session.
        de.greenrobot.event.EventBus.getDefault().post("commond");
        waitUntil("reloaded after the auto-login", () -> texts(row(0)).contains("新芽"));
        assertEquals(1, server.model.sessions.size());
    }

    @Test
    public void myWorkPraisersCommentsAndVoice() throws Exception {
        Model.User u = user("13800000006", "pw1234", "云朵馆");
        Model.User fan = user("13800000007", "pw1234", "小明馆");
        Model.Work w2 = work(u, "彩虹", true, true);
        // w2's recording bytes are removed from the server so that its first download fails. They
        // are put back later.
        byte[] record2 = server.model.files.remove(w2.record);
        work(u, "气球", true, true);
        // Works are listed newest first, so 风筝 is row 0, 气球 row 1 and 彩虹 row 2.
        Model.Work w = work(u, "风筝", true, true);
        Model.Vote v = new Model.Vote();
        v.user = fan;
        v.work = w;
        v.created_at = "2024-03-05 09:00:00";
        server.model.votes.add(v);
        Model.Comment c = new Model.Comment();
        c.id = server.model.nextId();
        c.user = fan;
        c.work = w;
        c.text = "画得真好";
        c.created_at = v.created_at;
        server.model.comments.add(c);
        Activity main = myWorks(u);

        row(0).findViewById(R.id.llPraise).performClick();
        Activity praise = next(main);
        assertEquals(PraiseListActivity.class, praise.getClass());
        waitUntil("praisers", () -> texts(praise.findViewById(R.id.lvPraise)).contains("小明馆的孩子"));

        row(0).findViewById(R.id.llComment).performClick();
        Activity comments = next(main);
        assertEquals(CommentActivity.class, comments.getClass());
        waitUntil("comments", () -> texts(comments.getWindow().getDecorView()).contains("画得真好"));

        List<Long> played = new ArrayList<>();
        File dir = new File(Environment.getExternalStorageDirectory(), "shire");
        // Each time the player opens a file from the shire folder, its length is recorded, and
        // every file gets a one-second duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            for (File f : dir.listFiles())
                if (ds.equals(DataSource.toDataSource(f.getPath()))) played.add(f.length());
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ImageView icon = row(0).findViewById(R.id.ivVoice);
        row(0).findViewById(R.id.llVoice).performClick();
        waitUntil("played once downloaded", () -> played.toString().equals("[5]"));
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
        // Idling past the one-second duration ends playback, and the icon stops being an
        // AnimationDrawable.
        idleFor(1100);
        assertFalse(icon.getDrawable() instanceof AnimationDrawable);

        row(0).findViewById(R.id.llVoice).performClick();
        ImageView icon1 = row(1).findViewById(R.id.ivVoice);
        row(1).findViewById(R.id.llVoice).performClick();
        // Tapping row 0 again and then row 1 adds two more plays of 5-byte files.
        waitUntil("second played once downloaded", () -> played.toString().equals("[5, 5, 5]"));
        assertTrue(((AnimationDrawable) icon1.getDrawable()).isRunning());

        File voice2 = new File(dir, w2.id + ".3gp");
        row(2).findViewById(R.id.llVoice).performClick();
        // The failed download must leave no file behind, so the next tap downloads again and
        // plays.
        waitUntil("failed download leaves no file", () -> !voice2.exists());
        server.model.files.put(w2.record, record2);
        row(2).findViewById(R.id.llVoice).performClick();
        waitUntil("played after a new download", () -> played.toString().equals("[5, 5, 5, 5]"));
    }

    /** The main screen's publish entry, a photo from the camera and the title. */
    private PublishActivity publishFromMain(Activity main, String title) {
        // Takes the main screen's publish entry, chooses the camera for the picture, and types the
        // title.
        click(main, R.id.tvPublish);
        PublishActivity p = (PublishActivity) next(main);
        click(p, R.id.ivLogo);
        idleFor(100);
        tap(dialog(), "拍照");
        type(p, R.id.etName, title);
        return p;
    }

    /** Records a second of voice; without a voice, taps outside the panel instead of ending. */
    private void record(PublishActivity p, byte[] voice) throws Exception {
        // A first tap on btnBegin starts recording and a second one stops it. The test waits until
        // the timer reads 00:01 so that a full second is recorded.
        click(p, R.id.llRecord);
        View pop = popup();
        pop.findViewById(R.id.btnBegin).performClick();
        waitUntil("a second recorded", () -> ((TextView) pop.findViewById(R.id.tvTime)).getText().toString().startsWith("00:01"));
        if (voice == null) {
            pop.findViewById(R.id.llPopu).performClick();
            return;
        }
        // The given bytes are written to audiorecord.3gp before the stop tap, so the file the app
        // then uses holds exactly them.
        Files.write(new File(Environment.getExternalStorageDirectory(), "audiorecord.3gp").toPath(), voice);
        pop.findViewById(R.id.btnBegin).performClick();
    }

    @Test
    public void myWorksCoverFromAlbum() throws Exception {
        Model.User u = user("13800000008", "pw1234", "海洋馆");
        work(u, "贝壳", true, false);
        Activity main = myWorks(u);
        row(-1).findViewById(R.id.ivBg).performClick();
        idleFor(100);
        tap(dialog(), "从相册选择");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The cover comes from an ACTION_GET_CONTENT pick. The reply URI is backed by a 200x150
        // PNG.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png(200, 150, 0xFF66BB6A)));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // The upload is complete when the user's cover is non-empty, stored in preferences, and
        // held as a file on the server.
        waitUntil("cover uploaded", () -> !u.cover.isEmpty() && u.cover.equals(pref().getCover()));
        assertTrue(server.model.files.containsKey(u.cover));
    }

    @Test
    public void chooseWorksForGallery() {
        Model.User u = user("13800000009", "pw1234", "彩虹馆");
        Model.Work a = work(u, "苹果", true, false);
        Model.Work b = work(u, "香蕉", false, false);
        Model.Work c = work(u, "葡萄", false, false);
        login(u);
        // FastScanActivity shows u's gallery, which holds only the shown work 苹果 at first.
        Activity scan = start(FastScanActivity.class, new Intent().putExtra("id", u.id));
        waitUntil("gallery", () -> texts(scan.getWindow().getDecorView()).contains("苹果"));
        MulUploadActivity m = start(MulUploadActivity.class);
        AdapterView<?> grid = m.findViewById(R.id.staggerdGridView);
        waitUntil("works", () -> grid.getAdapter().getCount() == 3);
        idleFor(100);
        assertTrue(texts(m.getWindow().getDecorView()).contains("彩虹馆"));
        // Grid items are newest first: 葡萄, 香蕉, 苹果. Tapping positions 1 and 2 toggles 香蕉 in and 苹果
        // out.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        idleFor(100);
        assertTrue(texts(grid.getChildAt(2)).contains("苹果"));
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.ivGuan).getVisibility());
        click(m, R.id.titleBarRight);
        waitUntil("saved", m::isFinishing);
        assertEquals("上传成功", toast());
        // Saving sends the choice, so only 香蕉 is shown, and the open gallery screen follows
        // without being restarted.
        assertEquals("false true false", c.shown + " " + b.shown + " " + a.shown);
        waitUntil("gallery follows", () -> !texts(scan.getWindow().getDecorView()).contains("苹果"));
        assertTrue(texts(scan.getWindow().getDecorView()).contains("香蕉"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void chooseWorksPagesAtTheBottomAndReloadsOnEvent() {
        Model.User u = user("13800000011", "pw1234", "长廊馆");
        for (int i = 0; i < 12; i++) work(u, "画" + i, false, false);
        login(u);
        MulUploadActivity m = start(MulUploadActivity.class);
        AdapterView<?> grid = m.findViewById(R.id.staggerdGridView);
        // A synthetic drag from y = 550 to -2000 in 50-pixel steps: DOWN at the first step, UP at
        // the last, MOVE in between.
        Runnable dragToEnd = () -> {
            for (int y = 550; y >= -2000; y -= 50)
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 550 ? MotionEvent.ACTION_DOWN : y == -2000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 300, y, 0));
        };
        // The first page holds 10 works. Reaching the bottom loads the other 2, which makes 12.
        waitUntil("page 1", () -> grid.getAdapter().getCount() == 10);
        dragToEnd.run();
        waitUntil("page 2 at the bottom", () -> grid.getAdapter().getCount() == 12);
        work(u, "新画", false, false);
        // "uploadSuccess" reloads from page 1, with the newest work first. Paging again must give
        // 13 distinct names, meaning no item is repeated.
        de.greenrobot.event.EventBus.getDefault().post("uploadSuccess");
        waitUntil("reloaded from page 1", () -> grid.getAdapter().getCount() == 10 && "新画".equals(((entity.WorksBean) grid.getAdapter().getItem(0)).getName()));
        dragToEnd.run();
        waitUntil("page 2 again, no doubles", () -> grid.getAdapter().getCount() == 13 && java.util.stream.IntStream.range(0, 13)
                .mapToObj(i -> ((entity.WorksBean) grid.getAdapter().getItem(i)).getName()).distinct().count() == 13);
    }

    @Test
    public void chooseWorksWithNoneOffersPublishing() {
        Model.User u = user("13800000010", "pw1234", "空空馆");
        login(u);
        MulUploadActivity m = start(MulUploadActivity.class);
        // With no works, the empty layout shows, and tapping it opens the publish screen.
        waitUntil("no works", () -> m.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
        click(m, R.id.llNoData);
        assertEquals(PublishActivity.class, next(m).getClass());
    }

    /**
     * Logs in, opens the gallery tab, and retries until the MeseurmFragment's view exists and its
     * loading indicator is gone, storing that view in worksView.
     */
    private Activity myWorks(Model.User u) {
        login(u);
        Activity main = start(MainActivity.class);
        click(main, R.id.tvMeseurm);
        waitUntil("my works", () -> {
            for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
                if (f instanceof MeseurmFragment) worksView = f.getView();
            return worksView != null && worksView.findViewById(R.id.loading).getVisibility() == View.GONE;
        });
        idleFor(100);
        return main;
    }

    /** Row i of my works' list (-1 = its header). */
    private View row(int i) {
        idleFor(50);
        ListView lv = worksView.findViewById(R.id.lvMeseurm);
        // The +1 skips the single header, so i = -1 returns the header and i = 0 the first work,
        // counted from the first visible position. Returns null when that row is not laid out.
        return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static boolean dialogSays(String text) {
        // False when the latest dialog is not a MaterialDialog, so other dialogs never match.
        Object d = ShadowDialog.getLatestDialog();
        return d instanceof MaterialDialog && ((MaterialDialog) d).getContentView().getText().toString().contains(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View dialog() {
        // Decor view of the most recent dialog. Throws if no dialog was ever shown.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static View popup() {
        // Content of the most recently shown popup window, such as the works option menu or the
        // recording panel.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void tap(View root, String text) {
        View v = find(root, text);
        // On failure the message lists every text under root, which shows what was actually on
        // screen.
        assertNotNull("no " + text + " in " + texts(root), v);
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static List<NumberPicker> pickers(View v, List<NumberPicker> found) {
        // Collects NumberPickers depth-first in layout order, so index 0 is the first wheel.
        if (v instanceof NumberPicker) found.add((NumberPicker) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** One step down the wheel, as a user turns it; the frames drawn meanwhile move it. */
    private static void scroll(NumberPicker p) {
        // Idles first so that the picker is laid out before the key press. 30 frames of 16 ms then
        // give the wheel's animation about half a second to settle.
        idleFor(100);
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        View root = p.getRootView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            idleFor(16);
            root.draw(new Canvas(b));
        }
    }

    private static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Fills a w-by-h bitmap with one colour and encodes it as lossless PNG, so 0xFF42A5F5
        // comes back from the server as 42a5f5.
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
