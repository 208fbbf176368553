/*
 * Robolectric tests for the form card on the local message list. Each test starts TestServer and
 * opens SpeechNewMainActivity. It picks shenRadioButton, switches to typing, sends one text and
 * waits for two rows, so row 1 is the reply that carries the form. Helpers tap form buttons,
 * capture the intent that was started, and feed camera or signature results back. They also map
 * server URLs to files under TestServer.root, so uploads and deletes can be checked on disk.
 * NATIVE graphics mode gives real bitmap encoding and decoding.
 */
package com.sl.tj.gaohebeivoice;

import static com.sl.tj.gaohebeivoice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sl.tj.gaohebeivoice.Activity.SpeechNewMainActivity;
import com.sl.tj.gaohebeivoice.Adapter.SpeechNewMsgAdapter;
import com.sl.tj.gaohebeivoice.Camera.CameraActivity;
import com.sl.tj.gaohebeivoice.Data.ReceiveModel;
import com.sl.tj.gaohebeivoice.Signa.PaintActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/** The local form flow (mode 0): a text gets a reply with the form; signature and photos fill it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormFlowTest {
    private ActivityController<SpeechNewMainActivity> controller;
    private SpeechNewMainActivity activity;

    @Before
    public void sendText() throws Exception {
        TestServer.start();
        // FileProvider keeps its roots for the JVM, and Robolectric gives each test new folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        controller = Robolectric.buildActivity(SpeechNewMainActivity.class).setup();
        activity = controller.get();
        activity.shenRadioButton.performClick();
        activity.checkTagImage.performClick();
        activity.inputEditText.setText("登记免疫");
        activity.sendTextView.performClick();
        // Waits for both the list entry and its view holder, since
        // findViewHolderForAdapterPosition returns null until the RecyclerView has laid out that
        // position.
        waitFor(() -> activity.localMsgs.size() == 2 && row(1) != null);
    }

    @After
    public void close() {
        // Runs the remaining lifecycle callbacks, so each test's Activity is torn down before the
        // next one is built.
        controller.pause().stop().destroy();
    }

    private SpeechNewMsgAdapter.ViewHolder row(int position) {
        return (SpeechNewMsgAdapter.ViewHolder) activity.localRecyclerView.findViewHolderForAdapterPosition(position);
    }

    private ReceiveModel form(int position) {
        return activity.localMsgs.get(position).getGetModel();
    }

    private File onServer(String url) {
        // Strips the server's "/files/" prefix, so url() + "/files/IMG_1.jpg" maps to
        // root/IMG_1.jpg.
        return new File(TestServer.root, url.substring((TestServer.server.url() + "/files/").length()));
    }

    /** Taps a form button of the reply row and returns what the screen started, with its request code. */
    private ShadowActivity.IntentForResult tapForm(int id) {
        row(1).itemView.findViewById(id).performClick();
        // Takes the next intent started for a result, together with its request code; the started
        // screen does not run until the test builds it.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String addPhoto() throws Exception {
        // Registers an app for image capture, so that the capture intent CameraActivity starts can
        // resolve.
        TestServer.installApp(activity, MediaStore.ACTION_IMAGE_CAPTURE, null);
        ShadowActivity.IntentForResult started = tapForm(R.id.tv_cheng_an);
        assertEquals(101, started.requestCode);
        // Builds CameraActivity from the intent the main screen sent, as the system would launch
        // it.
        CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Fills CameraActivity's photoFile with a 64x48 JPEG before the capture result arrives, as
        // a camera app would have done.
        try (FileOutputStream out = new FileOutputStream(cameraActivity.photoFile)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent capture = shadowOf(cameraActivity).getNextStartedActivity();
        shadowOf(cameraActivity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(cameraActivity).getResultCode());
        // CameraActivity's result intent goes back to the main screen under the original request,
        // and the main screen then processes the photo and uploads it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(cameraActivity).getResultIntent());
        // The wait ends once the form holds the photo URL and the row shows one thumbnail.
        waitFor(() -> !form(1).getImmunizationFilePhoto().isEmpty() && row(1).photoList.getChildCount() == 1);
        return form(1).getImmunizationFilePhoto();
    }

    @Test
    public void textGetsAReplyWithTheForm() {
        assertEquals(1, activity.localMsgs.get(0).getType());
        assertTrue(activity.localMsgs.get(1).getMessage().contains("登记免疫"));
        // Only the reply row shows the form; the user's row keeps it hidden.
        assertEquals(View.VISIBLE, row(1).formLayout.getVisibility());
        assertEquals(View.GONE, row(0).formLayout.getVisibility());
    }

    @Test
    public void signatureLandsAsFarmerSignWithANewReply() throws Exception {
        ShadowActivity.IntentForResult started = tapForm(R.id.tv_cheng_signa);
        assertEquals(100, started.requestCode);
        PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, started.intent).setup().get();
        // A down and then a move draw a stroke from (10,10) to (60,40) on the signature view.
        paint.signatureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paint.signatureView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        ((ViewGroup) paint.signatureView.getParent()).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
        Bitmap signature = android.graphics.BitmapFactory.decodeFile(shadowOf(paint).getResultIntent().getStringExtra("imageLocalUri"));
        assertEquals(800, signature.getWidth());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(paint).getResultIntent());
        // Saving a signature adds a third row rather than changing row 1.
        waitFor(() -> activity.localMsgs.size() == 3);
        assertEquals("签名已保存", activity.localMsgs.get(2).getMessage());
        // The new row's form carries the same farmerSign URL that the screen stored, and that file
        // exists on the server.
        assertEquals(activity.farmerSign, form(2).getFarmerSign());
        assertTrue(onServer(activity.farmerSign).isFile());
    }

    @Test
    public void photoIsAddedToTheTappedRowsForm() throws Exception {
        String url = addPhoto();
        assertEquals(2, activity.localMsgs.size());
        assertTrue(onServer(url).isFile());
        // pendingPosition returns to -1 once the photo has been handled.
        assertEquals(-1, activity.pendingPosition);
    }

    @Test
    public void deletedPhotoLeavesTheFormAndTheServer() throws Exception {
        String url = addPhoto();
        ((ViewGroup) row(1).photoList.getChildAt(0)).getChildAt(1).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Both the form's photo field and the server copy must be gone before the row and
        // photoPaths are checked for the same removal.
        waitFor(() -> form(1).getImmunizationFilePhoto().isEmpty() && !onServer(url).exists());
        assertEquals(0, row(1).photoList.getChildCount());
        assertFalse(activity.photoPaths.contains(url));
    }
}
