/*
 * Checks the history list's paging against TestServer. The screen first shows the empty text.
 * After eleven sessions are created, a refresh lists the newest ten, one load-more appends the
 * eleventh, and a further load-more adds nothing. waitForPage counts a page as done when pageIndex
 * reaches the expected value and the refresh layout is idle again.
 */
package com.sl.tj.gaohebeivoice;

import static com.sl.tj.gaohebeivoice.TestServer.ask;
import static com.sl.tj.gaohebeivoice.TestServer.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.sl.tj.gaohebeivoice.Activity.HistoryListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Its own class, so the screen starts on an empty server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListPagingTest {
    private ActivityController<HistoryListActivity> controller;
    private HistoryListActivity activity;

    @Before
    public void launch() throws Exception {
        TestServer.start();
        controller = Robolectric.buildActivity(HistoryListActivity.class).setup();
        activity = controller.get();
        waitFor(() -> true);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private List<Integer> listedSessions() {
        List<Integer> ids = new ArrayList<>();
        // Session ids in list order, for comparison with the expected newest-first order.
        activity.historyList.forEach(model -> ids.add(model.getSession_id()));
        return ids;
    }

    /** Waits until the pull has been answered and the layout is back at rest. */
    private void waitForPage(short page) throws Exception {
        waitFor(() -> activity.pageIndex == page && activity.refreshLayout.getState() == RefreshState.None);
    }

    @Test
    public void refreshListsNewestTenAndLoadMoreAppendsTheRest() throws Exception {
        waitFor(() -> activity.emptyText.getVisibility() == View.VISIBLE);
        assertEquals(0, activity.adapter.getItemCount());

        List<Integer> newestFirst = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            // Each new id is inserted at the front, so the expected list ends up newest first.
            newestFirst.add(0, ask(-1, "会话" + i, null).getSession_id());
        }
        activity.refreshLayout.autoRefresh();
        // Waits for the refresh to settle with exactly ten rows, the first page.
        waitFor(() -> activity.historyList.size() == 10 && activity.refreshLayout.getState() == RefreshState.None);
        assertEquals(newestFirst.subList(0, 10), listedSessions());
        assertEquals(10, activity.adapter.getItemCount());
        assertEquals(View.GONE, activity.emptyText.getVisibility());

        activity.refreshLayout.autoLoadMore();
        // pageIndex becomes 2 after the first load-more, and the eleventh session is appended
        // after the ten.
        waitForPage((short) 2);
        assertEquals(newestFirst, listedSessions());
        assertEquals(11, activity.adapter.getItemCount());

        activity.refreshLayout.autoLoadMore();
        // A load-more past the end still moves pageIndex to 3, but leaves the list and the empty
        // text unchanged.
        waitForPage((short) 3);
        assertEquals(newestFirst, listedSessions());
        assertEquals(View.GONE, activity.emptyText.getVisibility());
    }
}
