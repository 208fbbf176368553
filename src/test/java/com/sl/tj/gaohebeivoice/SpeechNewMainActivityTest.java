/*
 * Robolectric tests for the remote chat on SpeechNewMainActivity, run against TestServer. They
 * cover typed and spoken questions, switching input modes, new sessions, and sessions picked from
 * history. They also cover replaying answers and recordings, opening answer files, and an expired
 * login. Rows are read from remoteMsgs and the bound holders of remoteRecyclerView. Server records
 * are read back through blocking ApiRetrofit calls, and speech is read from Robolectric's
 * TextToSpeech shadow.
 */
package com.sl.tj.gaohebeivoice;

import static com.sl.tj.gaohebeivoice.TestServer.ask;
import static com.sl.tj.gaohebeivoice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import com.iflytek.cloud.SpeechRecognizer;
import com.sl.tj.gaohebeivoice.Activity.HistoryListActivity;
import com.sl.tj.gaohebeivoice.Activity.LoginActivity;
import com.sl.tj.gaohebeivoice.Activity.SpeechNewMainActivity;
import com.sl.tj.gaohebeivoice.Adapter.SpeechNewMsgAdapter;
import com.sl.tj.gaohebeivoice.Data.HistoryInfoModel;
import com.sl.tj.gaohebeivoice.Network.ApiRetrofit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import unnamed.AudioPlayer;

@RunWith(RobolectricTestRunner.class)
public class SpeechNewMainActivityTest {
    private ActivityController<SpeechNewMainActivity> controller;
    private SpeechNewMainActivity activity;

    @Before
    public void launch() throws Exception {
        TestServer.start();
        controller = Robolectric.buildActivity(SpeechNewMainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> true);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void typeAndSend(String text) {
        activity.inputEditText.setText(text);
        activity.sendTextView.performClick();
    }

    private SpeechNewMsgAdapter.ViewHolder row(int position) {
        return (SpeechNewMsgAdapter.ViewHolder) activity.remoteRecyclerView.findViewHolderForAdapterPosition(position);
    }

    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Null until some TextToSpeech has been created, so waits can poll this from the start of
        // a test.
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    private void speak(String words) throws Exception {
        // The words go to SpeechRecognizer before the press; the press and the release are sent as
        // raw touch events on the recorder button.
        SpeechRecognizer.say(words);
        activity.recorderButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The release is sent only after isRecording is set, so the press is not cut short before
        // recording has begun.
        waitFor(() -> activity.isRecording);
        activity.recorderButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private List<HistoryInfoModel> serverRecords(int sessionId) {
        // Blocks on the API call and returns the session's records in the server's order.
        return ApiRetrofit.getInstance().GetOneHistory(new HistoryInfoModel(sessionId)).toBlocking().first().getMyModel();
    }

    /** Opens history and returns the chosen session, as HistoryListActivity does. */
    private void chooseFromHistory(int sessionId) {
        activity.actionButton.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryListActivity.class.getName(), started.getComponent().getClassName());
        // The history screen itself never runs; its started intent is checked and answered
        // directly.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("sess_id", sessionId));
    }

    @Test
    public void typedQuestionIsAnsweredAndSpoken() throws Exception {
        activity.checkTagImage.performClick();
        // Sending with the box empty must produce the toast checked next.
        activity.sendTextView.performClick();
        assertEquals("无待发送数据！", ShadowToast.getTextOfLatestToast());

        typeAndSend("小猪发烧怎么办");
        waitFor(() -> activity.remoteMsgs.size() == 2);
        assertEquals("小猪发烧怎么办", activity.remoteMsgs.get(0).getShowMessage());
        String answer = activity.remoteMsgs.get(1).getMessage();
        assertTrue(answer, answer.contains("小猪发烧怎么办"));
        // Waits until the engine's last spoken text is the full answer.
        waitFor(() -> answer.equals(spoken()));
        assertEquals("", activity.inputEditText.getText().toString());
    }

    @Test
    public void spokenQuestionIsSentWithItsRecording() throws Exception {
        speak("今天 天气怎么样");
        waitFor(() -> activity.remoteMsgs.size() == 2);
        assertEquals("今天 天气怎么样", activity.remoteMsgs.get(0).getMessage());
        String recording = activity.remoteMsgs.get(0).getLoclPath();
        assertTrue(recording, recording.endsWith(".wav") && new File(recording).length() > 44);
        List<HistoryInfoModel> records = serverRecords(activity.preferences.getInt("session_id", -1));
        assertEquals("今天 天气怎么样", records.get(0).getMessage());
        // The recording was uploaded, so the stored voice path is a URL under the server's
        // /files/.
        assertTrue(records.get(0).getVoice_file_path().startsWith(TestServer.server.url() + "/files/"));

        // What the box holds next is sent as it stands, without the earlier recording.
        typeAndSend("再打字问一句");
        waitFor(() -> activity.remoteMsgs.size() == 4);
        assertEquals("再打字问一句", activity.remoteMsgs.get(2).getShowMessage());
        // The typed question has an empty local path, and on the server it has no voice path.
        assertEquals("", activity.remoteMsgs.get(2).getLoclPath());
        records = serverRecords(activity.preferences.getInt("session_id", -1));
        assertEquals("再打字问一句", records.get(1).getMessage());
        assertNull(records.get(1).getVoice_file_path());
    }

    @Test
    public void checkTagSwitchesBetweenVoiceAndTyping() {
        assertEquals(View.VISIBLE, activity.autoPutLayout.getVisibility());
        assertEquals(View.GONE, activity.inputLayout.getVisibility());
        // Voice mode shows the recorder and the speech_tag2 icon; each tap on the icon switches
        // both the mode and the icon.
        assertEquals(R.drawable.speech_tag2, shadowOf(activity.checkTagImage.getDrawable()).getCreatedFromResId());
        activity.checkTagImage.performClick();
        assertEquals(View.GONE, activity.autoPutLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.inputLayout.getVisibility());
        assertEquals(R.drawable.speech_tag, shadowOf(activity.checkTagImage.getDrawable()).getCreatedFromResId());
        activity.checkTagImage.performClick();
        assertEquals(View.VISIBLE, activity.autoPutLayout.getVisibility());
    }

    @Test
    public void newConversationStoresANewSessionAndClearsTheList() throws Exception {
        typeAndSend("第一个问题");
        waitFor(() -> activity.remoteMsgs.size() == 2);
        int before = activity.preferences.getInt("session_id", -1);
        activity.addButton.performClick();
        waitFor(() -> "新建对话成功".equals(ShadowToast.getTextOfLatestToast()));
        // A new session must be stored with a larger id than the one before it.
        assertTrue(activity.preferences.getInt("session_id", -1) > before);
        assertTrue(activity.remoteMsgs.isEmpty());
    }

    @Test
    public void chosenHistoryLoadsAndTheNextQuestionContinuesIt() throws Exception {
        int session = ask(-1, "问题一", null).getSession_id();
        ask(session, "问题二", null);
        chooseFromHistory(session);
        // Two questions with their answers make four rows; the first answer is type 0, and loaded
        // answers have getGetHistoryForNet set to 1.
        waitFor(() -> activity.remoteMsgs.size() == 4);
        assertEquals("问题一", activity.remoteMsgs.get(0).getMessage());
        assertEquals(0, activity.remoteMsgs.get(1).getType());
        assertEquals("问题二", activity.remoteMsgs.get(2).getMessage());
        assertEquals(1, activity.remoteMsgs.get(3).getGetHistoryForNet());

        typeAndSend("问题三");
        waitFor(() -> activity.remoteMsgs.size() == 6);
        // The next question joins the chosen session, so the server then holds three records for
        // it.
        assertEquals(3, serverRecords(session).size());
    }

    @Test
    public void replayPlaysAnswersAndRecordingsOrSaysWhyNot() throws Exception {
        typeAndSend("没有录音的问题");
        waitFor(() -> activity.remoteMsgs.size() == 2 && row(1) != null);
        row(0).startVoicePlay();
        // A question without a recording toasts instead of playing, while a reply row is spoken
        // with its getBoBaoMessage text.
        assertEquals("未找到此条录音的本地路径", ShadowToast.getTextOfLatestToast());
        row(1).startVoicePlay();
        assertEquals(activity.remoteMsgs.get(1).getBoBaoMessage(), spoken());

        speak("有 录音");
        waitFor(() -> activity.remoteMsgs.size() == 4 && row(2) != null);
        String recording = activity.remoteMsgs.get(2).getLoclPath();
        String voiceUrl = serverRecords(activity.preferences.getInt("session_id", -1)).get(1).getVoice_file_path();
        new File(recording).delete();
        // With the local file deleted, replay gives a different toast from the no-path case above.
        row(2).startVoicePlay();
        assertEquals("此条录音的本地文件不存在", ShadowToast.getTextOfLatestToast());

        // A history question's recording is fetched from the file server, then played.
        int session = ask(-1, "历史问题", voiceUrl).getSession_id();
        chooseFromHistory(session);
        waitFor(() -> activity.remoteMsgs.size() == 2 && row(0) != null);
        String local = activity.remoteMsgs.get(0).getLoclPath();
        // Registers a 500 ms clip with no preparation delay for the local path, so the MediaPlayer
        // shadow can prepare it and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(500, 0));
        row(0).startVoicePlay();
        // The test waits for the player to report playing, then checks that the file exists
        // locally.
        waitFor(() -> AudioPlayer.getInstance().isPlaying());
        assertTrue(new File(local).exists());
    }

    @Test
    public void answerFileOpensInAViewerOrSaysThereIsNone() throws Exception {
        typeAndSend("报表");
        waitFor(() -> activity.remoteMsgs.size() == 2 && row(1) != null);
        String name = activity.remoteMsgs.get(1).getAnswer_file_path().get(0).getName();
        View fileView = row(1).fileList.getChildAt(0);
        fileView.performClick();
        // With no app registered for the spreadsheet type, the tap ends in a toast.
        waitFor(() -> "无打开此文件的对应程序！".equals(ShadowToast.getTextOfLatestToast()));

        TestServer.installApp(activity, Intent.ACTION_VIEW, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        fileView.performClick();
        // Once a viewer is registered, the same tap opens the downloaded file through a content
        // URI.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith(name));
        File downloaded = new File(activity.getExternalFilesDir("Download"), name);
        // The download lands in the external Download folder, and its contents include the
        // question text.
        assertTrue(Files.readString(downloaded.toPath()).contains("报表"));
    }

    @Test
    public void expiredAnswerLogsOutAndOpensLogin() throws Exception {
        // One answered question first gives the screen a stored session before the server is set
        // to expire.
        typeAndSend("先有一个会话");
        waitFor(() -> activity.remoteMsgs.size() == 2);
        TestServer.server.expired = true;
        typeAndSend("过期");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored session id must be removed once the login has expired.
        assertEquals(-1, activity.preferences.getInt("session_id", -1));
        // Some toast must have been shown; its text is not checked.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
