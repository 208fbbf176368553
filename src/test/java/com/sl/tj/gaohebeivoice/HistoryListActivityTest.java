/*
 * Robolectric tests for HistoryListActivity, run against TestServer. A picked session is returned
 * to the caller. Exporting writes an .xls file and opens it, while an empty session only toasts.
 * An expired login leads to LoginActivity. Sessions are created with ask before launch, so the
 * first fetch already lists them, and rowOf finds rows by session id because the server sets the
 * order.
 */
package com.sl.tj.gaohebeivoice;

import static com.sl.tj.gaohebeivoice.TestServer.ask;
import static com.sl.tj.gaohebeivoice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sl.tj.gaohebeivoice.Activity.HistoryListActivity;
import com.sl.tj.gaohebeivoice.Activity.LoginActivity;
import com.sl.tj.gaohebeivoice.Adapter.HistoryListAdapter;
import com.sl.tj.gaohebeivoice.Base.BaseActivity;
import com.sl.tj.gaohebeivoice.Data.Request.AnswerRequest;
import com.sl.tj.gaohebeivoice.Data.Result.BaseNewComResult;
import com.sl.tj.gaohebeivoice.Network.ApiRetrofit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import unnamed.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {
    private Context context;
    private BaseActivity.Preferences preferences;
    private ActivityController<HistoryListActivity> controller;
    private HistoryListActivity activity;

    @Before
    public void startServer() throws Exception {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        // Wraps the app's preferences, so tests can set and inspect the stored session_id.
        preferences = new BaseActivity.Preferences(context);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(HistoryListActivity.class).setup();
        activity = controller.get();
        waitFor(() -> true);
    }

    /** Waits until the session is listed and its row is laid out, and returns that row. */
    private HistoryListAdapter.HistoryViewHolder rowOf(int sessionId) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable; -1 means the
        // session is not listed yet.
        int[] position = {-1};
        waitFor(() -> {
            for (int i = 0; i < activity.historyList.size(); i++) {
                if (activity.historyList.get(i).getSession_id() == sessionId) position[0] = i;
            }
            // Also requires a laid-out holder, since a position that is not yet bound gives null.
            return position[0] >= 0 && activity.recyclerView.findViewHolderForAdapterPosition(position[0]) != null;
        });
        return (HistoryListAdapter.HistoryViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(position[0]);
    }

    private File exportFile(int sessionId) {
        // The file the export is expected to write: in the external myExcel folder and named by
        // session id, so session 12 gives 12msg.xls.
        return new File(FileUtils.getInstance().getDirPath(context, "myExcel", false), sessionId + "msg.xls");
    }

    @Test
    public void tappedRowReturnsItsSession() throws Exception {
        // ask(-1, ...) makes a new session with one question and returns the server's reply, which
        // carries the session id.
        int chosen = ask(-1, "要选的会话", null).getSession_id();
        ask(-1, "更新的会话", null); // listed above the chosen one, so the chosen row is not the first
        launch();
        rowOf(chosen).itemView.performClick();
        // The tap must close the screen and hand the id back as the sess_id extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(chosen, shadowOf(activity).getResultIntent().getIntExtra("sess_id", -1));
    }

    @Test
    public void exportOpensTheSessionAsASpreadsheetOrSaysItIsEmpty() throws Exception {
        BaseNewComResult<String> first = ask(-1, "导出问题一", null);
        int session = first.getSession_id();
        BaseNewComResult<String> second = ask(session, "导出问题二", null);
        preferences.putInt("session_id", session);
        // Registers a viewer for the .xls MIME type, so the ACTION_VIEW intent can resolve.
        TestServer.installApp(context, Intent.ACTION_VIEW, "application/vnd.ms-excel");
        launch();
        rowOf(session).outInfoView.performClick();
        // The export finishes in the background, so the test waits for the viewer intent rather
        // than checking right after the tap.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is offered through a content URI rather than a file path.
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/" + session + "msg.xls"));
        Workbook workbook = Workbook.getWorkbook(exportFile(session));
        // The sheet is named by the session id followed by "SheetName"; each row is read as column
        // A|column B.
        Sheet sheet = workbook.getSheet(session + "SheetName");
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < sheet.getRows(); row++) {
            rows.add(sheet.getCell(0, row).getContents() + "|" + sheet.getCell(1, row).getContents());
        }
        workbook.close();
        // A header row comes first, then each question followed by its answer in order, each
        // answer being the server's reply text.
        assertEquals(List.of("数据来源|具体信息", "发起提问|导出问题一", "AI回答|" + first.getMyModel(),
                             "发起提问|导出问题二", "AI回答|" + second.getMyModel()), rows);

        // A new session with no questions, created by a direct blocking API call.
        int empty = ApiRetrofit.getInstance().GetNewSession(new AnswerRequest(-1)).toBlocking().first().getSession_id();
        preferences.putInt("session_id", empty);
        activity.fetchSessionDetail(empty);
        waitFor(() -> "该历史记录为空！".equals(ShadowToast.getTextOfLatestToast()));
        long until = System.currentTimeMillis() + 500; // time for an export thread, had one been started
        waitFor(() -> System.currentTimeMillis() > until);
        // Neither a file nor a viewer intent may appear for the empty session.
        assertFalse(exportFile(empty).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void expiredLoginOpensLoginAndForgetsTheSession() throws Exception {
        preferences.putInt("session_id", 7);
        // TestServer answers as though the login had expired.
        TestServer.server.expired = true;
        launch();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored session must be cleared as well as LoginActivity started.
        assertEquals(-1, preferences.getInt("session_id", -1));
    }
}
