/*
 * Shows the account's past sessions as a paged list fetched from the server, and can export one
 * session to an .xls sheet. loadHistoryPage appends each page to historyList, the list the adapter
 * also holds; onResume resets to page 1, and pull-to-refresh reuses onResume. The export button
 * runs fetchSessionDetail, which turns every record into a question Msg and an answer Msg for
 * exportToExcel. That method writes the workbook on a background thread and posts the file path to
 * handler, whose callback opens it in a viewer app. Any other tap returns the session id to the
 * calling activity and finishes.
 */
package com.sl.tj.gaohebeivoice.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.sl.tj.gaohebeivoice.Adapter.HistoryListAdapter;
import com.sl.tj.gaohebeivoice.Base.BaseActivity;
import com.sl.tj.gaohebeivoice.Data.AnswerFileModel;
import com.sl.tj.gaohebeivoice.Data.HistoryInfoModel;
import com.sl.tj.gaohebeivoice.Data.Msg;
import com.sl.tj.gaohebeivoice.Data.Request.RequestPublic;
import com.sl.tj.gaohebeivoice.Data.Result.BaseNewComResult;
import com.sl.tj.gaohebeivoice.Network.ApiRetrofit;
import com.sl.tj.gaohebeivoice.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.AccountHelper;
import unnamed.AppGlobals;
import unnamed.CommonUtils;
import unnamed.FileUtils;
import unnamed.LoginManager;

public class HistoryListActivity extends BaseActivity
{
    public TextView emptyText;
    public TextView titleText;
    public RecyclerView recyclerView;
    public HistoryListAdapter adapter;
    public SmartRefreshLayout refreshLayout;
    /**
     * Page number for the next request: 1 after each onResume, raised by one on each load-more.
     */
    public short pageIndex = 1;
    /**
     * The adapter holds this same list instance, so every clear or addAll here must be followed by
     * notifyDataSetChanged for the rows to match.
     */
    public List<HistoryInfoModel> historyList = new ArrayList<>();
    /**
     * Bound to the main looper in initData so the export thread can hand its result back to the UI
     * thread; an export must not finish before initData has run.
     */
    public Handler handler;

    @Override
    public int getLayoutId()
    {
        return R.layout.refresh_recycler_comm_list;
    }

    @Override
    public void initView()
    {
        // White status bar with dark status bar icons
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        titleText = findView(R.id.title_content_text);

        refreshLayout = findView(R.id.smart_receive_record);
        emptyText = findView(R.id.tv_case_all_no);
        recyclerView = findView(R.id.rv_case_all);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Passing historyList itself rather than a copy is what lets the later clear and addAll
        // calls change the displayed rows.
        adapter = new HistoryListAdapter(this, historyList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initData()
    {
        initTitleBar();
        titleText.setText("历史记录");
        handler = new Handler(Looper.getMainLooper(), new HandleMessageCallback());
    }

    @Override
    public void initListener()
    {
        // Pull-to-refresh calls onResume directly, so it takes the same reset path: clear the
        // list, go back to page 1, reload.
        refreshLayout.setOnRefreshListener(refreshLayout -> onResume());
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // The page number is raised before the request, so the field already names the page
            // being fetched when the response arrives.
            pageIndex++;
            loadHistoryPage(pageIndex);
        });
        adapter.setListener((view, pos, target) -> {
            // The export button exports the session, any other click returns it to the caller
            if(target.getId() == R.id.tv_out_info)
            {
                // pos indexes historyList, so adapter positions must keep the same order as this
                // list.
                fetchSessionDetail(historyList.get(pos).getSession_id());
            }
            else
            {
                Intent intent = new Intent();
                // The caller receives the chosen session id under "sess_id" together with
                // RESULT_OK.
                intent.putExtra("sess_id", historyList.get(pos).getSession_id());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        historyList.clear();
        adapter.notifyDataSetChanged();
        if (refreshLayout != null)
        {
            refreshLayout.removeAllViews();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every return to the foreground, including coming back from the spreadsheet
        // viewer, so the list is always rebuilt from page 1 rather than kept.
        historyList.clear();
        adapter.notifyDataSetChanged();
        pageIndex = 1;
        // Re-enables load-more in case an earlier state had marked the list as finished.
        refreshLayout.setNoMoreData(false);
        loadHistoryPage(pageIndex);
    }

    @Override
    public void onClick(View v)
    {

    }

    /**
     * The parameter shadows the field; the account comes from AccountHelper and the page number
     * goes into the request body, and results are appended, never replacing earlier pages.
     */
    public final void loadHistoryPage(final int pageIndex)
    {
        showLoading();
        ApiRetrofit.getInstance().GetHisList(new RequestPublic(AccountHelper.getAccount(this), pageIndex))
                   .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseNewComResult<List<HistoryInfoModel>>>()
        {
            @Override
            public void onNext(BaseNewComResult<List<HistoryInfoModel>> listBaseResult)
            {
                // Both are ended because the request may come from a refresh, a load-more or
                // onResume, and only one of those spinners is active.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                // An expired login logs the user out and starts LoginActivity in a fresh task; the
                // list is left as it was.
                if (listBaseResult.getIsExpired())
                {
                    dismissLoading();
                    showToast(listBaseResult.getMessage(), true);
                    LoginManager.getInstance().logout(getApplicationContext());
                    Intent intent = new Intent(HistoryListActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else if (listBaseResult.getIsSuccess())
                {
                    // Cleared even when the page is empty, so an empty page does not disable
                    // load-more.
                    refreshLayout.setNoMoreData(false);
                    if (listBaseResult.getMyModel().isEmpty())
                    {
                        // The placeholder appears only when nothing has been loaded at all; for
                        // example, an empty page 3 after 40 rows from pages 1 and 2 keeps those
                        // rows and hides it.
                        if (historyList.isEmpty())
                        {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            emptyText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        historyList.addAll(listBaseResult.getMyModel());
                        emptyText.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCompleted()
            {
                // The expired branch already hid the loading view; calling dismissLoading again
                // here runs on every completed request.
                dismissLoading();
            }

            @Override
            public void onError(Throwable e)
            {
                // A failed request still has to end the active spinner, otherwise the refresh or
                // load-more indicator keeps running.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                dismissLoading();
                showToast(e.getMessage(), true);
            }
        });
    }


    /**
     * Fetches every record of one session and rebuilds them as alternating question and answer
     * messages, in server order, before export.
     */
    @SuppressLint("NewApi")
    public final void fetchSessionDetail(int session_id)
    {
        showLoading();
        ApiRetrofit.getInstance().GetOneHistory(new HistoryInfoModel(session_id)).subscribeOn(Schedulers.io())
                   .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseNewComResult<List<HistoryInfoModel>>>()
        {
            @Override
            public void onNext(BaseNewComResult<List<HistoryInfoModel>> listBaseResult)
            {
                if (listBaseResult.getIsExpired())
                {
                    dismissLoading();
                    showToast(listBaseResult.getMessage(), true);
                    LoginManager.getInstance().logout(getApplicationContext());
                    Intent intent = new Intent(HistoryListActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else if (listBaseResult.getIsSuccess())
                {
                    List<Msg> msgList = new ArrayList<>();
                    if (listBaseResult.getMyModel().isEmpty())
                    {
                        // An empty session only shows this toast; the empty msgList passed to
                        // exportToExcel below writes no file.
                        showToast("该历史记录为空！", true);
                    }
                    else
                    {
                        listBaseResult.getMyModel().stream().forEach(model -> {
                            String fileName;
                            // Voice files from the server map to a cached file under "msc"
                            if (!TextUtils.isEmpty(model.getVoice_file_path()) && model.getVoice_file_path()
                                                                                      .startsWith(
                                                                                              AppGlobals.serverUrl))
                            {
                                // The local copy is expected in the "msc" directory under the file
                                // name taken from the server URL.
                                fileName = CommonUtils.getFileName(model.getVoice_file_path());
                                model.setLocd_voice_file_path(
                                        FileUtils.getInstance().getDirPath(HistoryListActivity.this, "msc", false) +
                                        File.separator + fileName);
                            }
                            Msg msg_Question = new Msg(model.getMessage(), 1);
                            msg_Question.setLoclPath(model.getLocd_voice_file_path());
                            msg_Question.setHttpPath(model.getVoice_file_path());
                            // Spoken text is the question itself only when the record has a voice
                            // file; otherwise it stays empty.
                            String bobao = "";
                            if (!TextUtils.isEmpty(model.getVoice_file_path()))
                            {
                                bobao = model.getMessage();
                            }
                            msg_Question.setBoBaoMessage(bobao);
                            msg_Question.setShowMessage(model.getMessage());
                            msg_Question.setGetHistoryForNet(1);
                            if (!TextUtils.isEmpty(model.getAnswer_file_path()))
                            {
                                // answer_file_path carries a JSON array of AnswerFileModel as
                                // text, parsed with the shared Gson instance.
                                List<AnswerFileModel> answer_File = AppGlobals.gson.fromJson(
                                        model.getAnswer_file_path(), new TypeToken<List<AnswerFileModel>>() {}.getType());
                                msg_Question.setAnswer_file_path(answer_File);
                            }
                            msgList.add(msg_Question);

                            // Type 0 marks the answer message; it has no local recording, so its
                            // local path is set to an empty string.
                            Msg msg_Result = new Msg(model.getResult_message(), 0);
                            msg_Result.setLoclPath("");
                            msg_Result.setBoBaoMessage(model.getResult_message());
                            msg_Result.setShowMessage(model.getResult_message());
                            if (!TextUtils.isEmpty(model.getAnswer_file_path()))
                            {
                                // Parsed a second time so the answer message gets its own list
                                // instance rather than sharing the question's.
                                List<AnswerFileModel> answer_File = AppGlobals.gson.fromJson(
                                        model.getAnswer_file_path(), new TypeToken<List<AnswerFileModel>>() {}.getType());
                                msg_Result.setAnswer_file_path(answer_File);
                            }
                            msg_Result.setGetHistoryForNet(1);
                            msgList.add(msg_Result);
                        });
                    }
                    exportToExcel(msgList);
                }
            }

            @Override
            public void onCompleted()
            {
                dismissLoading();
            }

            @Override
            public void onError(Throwable e)
            {
                dismissLoading();
                showToast(e.getMessage(), true);
            }
        });
    }

    @SuppressLint("NewApi")
    public final void exportToExcel(final List<Msg> messages)
    {
        // A null or empty list does nothing: no thread, no file, no message to the handler.
        if (messages != null && !messages.isEmpty())
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    List<List<Object>> data = new ArrayList<>();
                    messages.stream().forEach(msg -> {
                        // Type 1 becomes a question row and type 0 an answer row; messages of any
                        // other type produce no row.
                        if (msg.getType() == 1)
                        {
                            List<Object> row = new ArrayList<>();
                            row.add("发起提问");// 数据来源
                            row.add(msg.getMessage());// 具体信息
                            row.add("无");// 对应报表名称
                            row.add("无");// 报表下载地址
                            row.add(TextUtils.isEmpty(msg.getLoclPath()) ? "无" : msg.getLoclPath());// 本地录音地址
                            row.add(TextUtils.isEmpty(msg.getHttpPath()) ? "无" : msg.getHttpPath());// 网络录音地址
                            data.add(row);
                        }
                        else if (msg.getType() == 0)
                        {
                            String reportName = "";
                            String reportUrl = "";
                            List<AnswerFileModel> answers = msg.getAnswer_file_path();
                            // Several report files are joined with commas, names and URLs in the
                            // same order; files A and B at u1 and u2 give "A,B" and "u1,u2".
                            if (answers != null && !msg.getAnswer_file_path().isEmpty())
                            {
                                reportName = msg.getAnswer_file_path().stream()
                                                .map(AnswerFileModel::getName)
                                                .collect(Collectors.joining(","));
                                reportUrl = msg.getAnswer_file_path().stream()
                                               .map(AnswerFileModel::getUrl)
                                               .collect(Collectors.joining(","));
                            }
                            List<Object> row = new ArrayList<>();
                            row.add("AI回答");// 数据来源
                            row.add(msg.getBoBaoMessage());// 具体信息
                            row.add(TextUtils.isEmpty(reportName) ? "无" : reportName);// 对应报表名称
                            row.add(TextUtils.isEmpty(reportUrl) ? "无" : reportUrl);// 对应报表http地址
                            row.add("无");// 本地录音地址
                            row.add("无");// 网络录音地址
                            data.add(row);
                        }
                    });
                    // The export directory comes from FileUtils under "myExcel" and is created
                    // with its parents when missing.
                    String outFilePathDir = FileUtils.getInstance().getDirPath(HistoryListActivity.this, "myExcel", false);
                    File file = new File(outFilePathDir);
                    if (!file.exists())
                    {
                        file.mkdirs();
                    }
                    // File and sheet names use the "session_id" stored in preferences, or -1 if
                    // none is stored, not the id passed to fetchSessionDetail; a stored 12 gives
                    // "/12msg.xls" and sheet "12SheetName", so repeat exports reuse the same path.
                    String outFileName = File.separator + preferences.getInt("session_id", -1) + "msg.xls";
                    // Six headings, matching the six cells every data row is built with.
                    String[] title = {"数据来源", "具体信息", "生成的报表", "报表下载地址", "本地录音地址", "网络录音地址"};
                    String sheetName = preferences.getInt("session_id", -1) + "SheetName";
                    String outFilePath = outFilePathDir + outFileName;
                    // The title row first, then the rows in order, every cell as text
                    try
                    {
                        WritableWorkbook workbook = Workbook.createWorkbook(new File(outFilePath));
                        WritableSheet sheet = workbook.createSheet(sheetName, 0);
                        for (int col = 0; col < title.length; col++)
                        {
                            sheet.addCell(new Label(col, 0, title[col]));
                        }
                        for (int row = 0; row < data.size(); row++)
                        {
                            for (int col = 0; col < data.get(row).size(); col++)
                            {
                                // row + 1 because sheet row 0 holds the headings; String.valueOf
                                // turns every value into a text Label.
                                sheet.addCell(new Label(col, row + 1, String.valueOf(data.get(row).get(col))));
                            }
                        }
                        // The workbook must be written before close, otherwise the cells never
                        // reach the file.
                        workbook.write();
                        workbook.close();
                    }
                    catch (IOException | WriteException e)
                    {
                        // On failure the thread returns before posting a message, so the user sees
                        // nothing opened and no error toast.
                        e.printStackTrace();
                        return;
                    }
                    // Hand the written file's path to the main thread to open it
                    Message message = Message.obtain(handler, 5, outFilePath);
                    message.sendToTarget();
                }
            }).start();
        }
    }

    /**
     * Runs on the main thread through handler and opens the exported sheet.
     */
    public class HandleMessageCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Only the export message is handled; any other message is ignored.
            if (msg != null && msg.what == 5 && msg.obj != null)
            {
                String outFilePath = (String) msg.obj;
                // FileProvider throws IllegalArgumentException unless this authority matches a
                // provider configured for the app that covers the export directory.
                Uri uri = FileProvider.getUriForFile(HistoryListActivity.this,
                                                     getPackageName() + ".fileprovider", new File(outFilePath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                // Without this grant the viewer app could not read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // When no installed app can view the sheet, a toast says so instead of starting
                // the activity.
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
                else
                {
                    showToast("无打开此文件的对应程序！", true);
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    }
}
