/*
 * Drives MainActivity under Robolectric against a fresh WebApiServer for each test, with Glide's
 * singletons reset so that no photo cache carries over between tests. waitFor turns the main
 * looper until a condition holds, and loading treats a showing ProgressDialog as a request still
 * in flight. scan takes the place of the camera: it builds the ScanActivity that MainActivity
 * asked for, shows it a generated QR frame, and hands the result back. The assertions read the
 * views, toasts and dialogs, and the morning checks the server stored.
 */
package com.rallarix.hxy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import webapi.WebApiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This field is package-private because ScanActivityTest encodes it too. The tests expect the
     * server's child list to contain both IDs.
     */
    static final String CHILD_1 = "6b1f3c2e-0001-4a7e-9c11-5d2a8e0f1a01";
    private static final String CHILD_3 = "6b1f3c2e-0003-4a7e-9c11-5d2a8e0f1a03";

    private WebApiServer server;

    @Before
    public void startServer() throws Exception {
        // The server has to be listening before any activity opens, because creating MainActivity
        // sends its start request at once.
        server = new WebApiServer();
        // each test is a new app process: Glide's singletons must not keep the last one's cache
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        // The retriever's cached application manager is cleared so that the next request builds a
        // new one against the Glide set up after tearDown.
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
        // The static disk cache wrapper is cleared so that the photo cache directory is opened
        // again for this test.
        ReflectionHelpers.setStaticField(DiskLruCacheWrapper.class, "wrapper", null);
    }

    @After
    public void stopServer() {
        // Some tests stop the server part-way to make requests fail, so the field may already be
        // null here.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until done, for ten seconds at the most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is a wall-clock time, because the responses come from okhttp's background
        // threads rather than from the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // This fails the test instead of letting it hang when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs the tasks that have been posted to the main looper, including the
            // callbacks OkHttpUtils posts. The sleep lets the network threads make progress
            // between rounds.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * This returns false when no dialog was ever shown or when a later non-progress dialog has
     * taken its place. The waits below therefore also finish on an error dialog.
     */
    static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** Creates MainActivity as Android would and waits until its start request is answered. */
    static MainActivity open() throws InterruptedException {
        // setup() takes the activity through create, start and resume, the same sequence Android
        // uses.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !loading());
        return activity;
    }

    private static MainActivity openWithAllChildren() throws InterruptedException {
        MainActivity activity = open();
        activity.findViewById(R.id.tv_all).performClick();
        waitFor(() -> !loading());
        return activity;
    }

    /** Scans text through the ScanActivity that MainActivity started and hands its result back. */
    private static void scan(MainActivity activity, String text) throws Exception {
        // Reading the next started intent removes it from the queue, so each scan consumes exactly
        // one launch of the scanner.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        // The generated frame makes the scanner finish with RESULT_OK and the encoded text.
        ScanActivityTest.showFrame(scanner, text);
        // This delivers the scanner's result code and intent to MainActivity's onActivityResult,
        // matched to the started intent.
        shadowOf(activity).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static MainActivity openAndScan(String text) throws Exception {
        MainActivity activity = openWithAllChildren();
        tap(activity, R.id.tv_scan_qrcode);
        scan(activity, text);
        return activity;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void check(Activity activity, int groupId, int buttonId) {
        ((RadioGroup) activity.findViewById(groupId)).check(buttonId);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * which is a DialogInterface button constant. Idling afterwards runs whatever work the click
     * posts.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensAndStaysOpenWhileNothingWasCheckedToday() throws Exception {
        MainActivity activity = open();
        assertEquals("获取全园幼儿信息", text(activity, R.id.tv_all));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startRequestThatFailsToastsAndCloses() throws Exception {
        // Stopping the server before open makes the start request itself fail, and the activity is
        // expected to close.
        stopServer();
        MainActivity activity = open();
        waitFor(activity::isFinishing);
        assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fetchingAllChildrenPrefetchesTheirPhotos() throws Exception {
        MainActivity activity = open();
        tap(activity, R.id.tv_all);
        // Two one-second rounds are used: the first lets the child list arrive, and the second
        // lets the photo downloads start while the progress dialog is still up.
        for (int i = 0; i < 2; i++) { // the answer, then the downloads
            Thread.sleep(1000);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(loading());
        waitFor(() -> !loading());
        // Glide's disk cache stores each entry in a file ending in ".0", so this expects three
        // photos to have been cached.
        assertEquals(3, Glide.getPhotoCacheDir(activity).list((dir, name) -> name.endsWith(".0")).length);
        assertEquals("已获取全园幼儿信息", text(activity, R.id.tv_all));
    }

    @Test
    public void aChildEntryMissingAFieldFetchesNoOne() throws Exception {
        // The second child loses its ImgUrl, and the label is expected to stay on its unfetched
        // text.
        server.children.get(1).getAsJsonObject().remove("ImgUrl");
        MainActivity activity = openWithAllChildren();
        assertEquals("获取全园幼儿信息", text(activity, R.id.tv_all));
    }

    @Test
    public void fetchingWithTheServerDownToastsRequestFailed() throws Exception {
        MainActivity activity = open();
        // The server is stopped only after open, so the start request succeeds and only the fetch
        // fails.
        stopServer();
        tap(activity, R.id.tv_all);
        waitFor(() -> !loading());
        assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanningAChildShowsItsInfoAndSavedValues() throws Exception {
        MainActivity activity = openAndScan(CHILD_3);
        assertEquals("班级：中二班", text(activity, R.id.tv_class_name));
        assertEquals("姓名：张乐乐", text(activity, R.id.tv_child_name));
        assertTrue(activity.findViewById(R.id.ll_child_info).isShown());
        assertTrue(((ImageView) activity.findViewById(R.id.iv_child_img)).getDrawable() != null);
        // rb_gen0 and rb_dy0 are the expected defaults for a child who has not been checked yet.
        assertEquals(R.id.rb_gen0, ((RadioGroup) activity.findViewById(R.id.rg_general)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_dy0, ((RadioGroup) activity.findViewById(R.id.rg_dy)).getCheckedRadioButtonId());
    }

    @Test
    public void scanMatchingNoChildToasts() throws Exception {
        MainActivity activity = openAndScan("no-such-child");
        assertEquals("扫描结果未匹配到", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsEachChildSubmitsThemAllAndThenOpeningSaysCheckedToday() throws Exception {
        MainActivity activity = openAndScan(CHILD_1);
        check(activity, R.id.rg_general, R.id.rb_gen2);
        check(activity, R.id.rg_sz, R.id.rb_sz1);
        check(activity, R.id.rg_bt, R.id.rb_bt1);
        check(activity, R.id.rg_ks, R.id.rb_ks1);
        // btn_next stores the first child's check, and the scanner is expected to be started again
        // for the second child.
        tap(activity, R.id.btn_next);
        scan(activity, CHILD_3);
        check(activity, R.id.rg_general, R.id.rb_gen1);
        check(activity, R.id.rg_st, R.id.rb_st1);
        check(activity, R.id.rg_yj, R.id.rb_yj1);
        check(activity, R.id.rg_dy, R.id.rb_dy1);

        tap(activity, R.id.btn_submit_all);
        // The submission goes ahead only after the confirm dialog's positive button is clicked.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);

        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The records are expected in scan order. CHILD_1 was set to rb_gen2, rb_sz1, rb_bt1 and
        // rb_ks1, so it gives CheckStatusd 2 and Throat, Nose and Cough 1.
        assertEquals(2, server.records.size());
        assertRecord(server.records.get(0), CHILD_1, 2, 1, 0, 1, 0, 1, 0);
        assertRecord(server.records.get(1), CHILD_3, 1, 0, 1, 0, 1, 0, 1);

        // The server still holds the records dated today, so the start request now answers that
        // today's check is done.
        MainActivity reopened = open();
        assertEquals("今日已晨检", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // No waitFor is needed here because clickDialogButton already idles the looper.
        assertTrue(reopened.isFinishing());
    }

    /**
     * values follow the order of names, and at least seven are required; each failure message
     * names the field that differs.
     */
    private static void assertRecord(JsonObject record, String guid, int... values) {
        assertEquals(guid, record.get("ChildGuid").getAsString());
        String[] names = {"CheckStatusd", "Throat", "Tongue", "Nose", "Eye", "Cough", "drug"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], values[i], record.get(names[i]).getAsInt());
        }
    }

    @Test
    public void submittingWithNoneCheckedToasts() throws Exception {
        MainActivity activity = open();
        tap(activity, R.id.btn_submit_all);
        // Nothing has been scanned, so the submission is refused with a toast instead of a confirm
        // dialog.
        assertEquals("已晨检人数为0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithUnsubmittedChecksAsksBeforeLeaving() throws Exception {
        MainActivity activity = openAndScan(CHILD_1);
        tap(activity, R.id.btn_next);
        // One child has been recorded with btn_next but not submitted, so leaving has to ask
        // first.
        activity.onBackPressed();
        assertEquals("尚未提交全部晨检信息，确定要离开么？", dialogMessage());
        assertFalse(activity.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithNoneCheckedClosesAtOnce() throws Exception {
        MainActivity activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
