/*
 * Runs a chat screen where the user speaks or types a question, sends it to a backend, and sees
 * and hears the replies in one of two message lists. Voice input goes through the speech SDK
 * recognizer. Its results are merged into the shared draft currentMsg and the input box. A send
 * click posts what 1 to uiHandler, which copies the draft into the visible list and hands its
 * recording to uploadAudioAndSend. That method picks sendMessageRequest or sendAnswerRequest by
 * mode. Replies are added as type 0 rows that TtsPlayer reads aloud, while the user's type 1 rows
 * replay their recording through AudioPlayer. The server session id is kept in preferences and
 * replaced by the new-session, answer and history calls.
 */
package com.sl.tj.gaohebeivoice.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.sl.tj.gaohebeivoice.Adapter.SpeechNewMsgAdapter;
import com.sl.tj.gaohebeivoice.Base.BaseActivity;
import com.sl.tj.gaohebeivoice.Camera.CameraActivity;
import com.sl.tj.gaohebeivoice.Data.AnswerFileModel;
import com.sl.tj.gaohebeivoice.Data.HistoryInfoModel;
import com.sl.tj.gaohebeivoice.Data.Msg;
import com.sl.tj.gaohebeivoice.Data.ReceiveModel;
import com.sl.tj.gaohebeivoice.Data.Request.AnswerRequest;
import com.sl.tj.gaohebeivoice.Data.Request.AnswerRequestModel;
import com.sl.tj.gaohebeivoice.Data.Request.MeaaageRequest;
import com.sl.tj.gaohebeivoice.Data.Result.BaseNewComResult;
import com.sl.tj.gaohebeivoice.Network.ApiRetrofit;
import com.sl.tj.gaohebeivoice.R;
import com.sl.tj.gaohebeivoice.Signa.PaintActivity;
import com.sl.tj.gaohebeivoice.View.AudioNewRecorderButton;
import com.sl.tj.gaohebeivoice.View.DragFloatActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import unnamed.AppGlobals;
import unnamed.AudioButtonCallbackListener;
import unnamed.AudioPlayer;
import unnamed.CommonUtils;
import unnamed.DownloadListener;
import unnamed.FileDownloader;
import unnamed.FileTransfer;
import unnamed.FileUtils;
import unnamed.ImageProcessor;
import unnamed.LoginManager;
import unnamed.OnMsgClickListener;
import unnamed.ResultCallback;
import unnamed.TtsPlayer;
import unnamed.VoiceAnimator;

/**
 * Activity with two message lists, only one of which is visible at a time, plus a text box and a
 * hold-to-talk button. initView, initData and initListener are the BaseActivity hooks that bind
 * the views, build the adapters and wire up the listeners.
 */
public class SpeechNewMainActivity extends BaseActivity {

    public RadioGroup roleRadioGroup;
    public TextView addButton;
    public DragFloatActionButton actionButton;

    public RadioButton shenRadioButton;
    public RecyclerView localRecyclerView;
    public RadioButton yuRadioButton;
    public RecyclerView remoteRecyclerView;
    public ImageView checkTagImage;
    public RelativeLayout inputLayout;
    public EditText inputEditText;
    public TextView sendTextView;
    public RelativeLayout autoPutLayout;
    public AudioNewRecorderButton recorderButton;

    public SpeechNewMsgAdapter localAdapter;
    public SpeechNewMsgAdapter remoteAdapter;
    /**
     * Backing lists for the two adapters. Every add or clear in this class is followed by a notify
     * call on the matching adapter, which keeps the RecyclerView in step with its list.
     */
    public List<Msg> localMsgs = new ArrayList<>();
    public List<Msg> remoteMsgs = new ArrayList<>();

    /**
     * Built in initData. onRecordStart and onRecordStop show a toast and return early if it is
     * null.
     */
    public SpeechRecognizer speechRecognizer;
    /**
     * Set true by onBeginOfSpeech and false by the stop and finish callbacks of the recorder
     * button. While it is true, uiHandler ignores send requests, so results that arrive
     * mid-utterance only fill the box.
     */
    public boolean isRecording = false;
    /**
     * The left animator is attached to TtsPlayer for spoken replies. The right one is attached to
     * AudioPlayer for replayed recordings.
     */
    public VoiceAnimator leftVoiceAnimator;
    public VoiceAnimator rightVoiceAnimator;
    /**
     * Adapter position of the local row that is waiting for a photo result or a photo deletion. It
     * is set by the camera click and the delete dialog, read by syncImages(101), and reset to -1
     * by uiHandler what 3 once the row is redrawn.
     */
    public int pendingPosition = -1;

    /**
     * Photo list of the local conversation as server paths. Each reply model replaces it by
     * splitting a comma-joined field, and syncImages sends it back comma-joined.
     */
    public List<String> photoPaths = new ArrayList<>();
    /**
     * Together these two counters tell onResult whether a result is the first of an utterance.
     * Example: the first begin of speech gives begin 1 and result 0, so the first result takes the
     * else branch, replaces the draft and raises result to 1. Later results see 1 == 1 and are
     * appended. The next utterance makes begin 2, and the cycle starts again.
     */
    public int speechBeginCount = 0;
    public int resultCount = 0;
    /**
     * The single reusable draft of the user's next message, filled by recognition or by the text
     * box. uploadAudioAndSend reads its text after uiHandler has copied it, so the request and the
     * new list row carry the same words.
     */
    public Msg currentMsg = new Msg();

    /**
     * 0 selects the local list and sendMessageRequest; 2 selects the remote list and
     * sendAnswerRequest. initView starts the screen in 2.
     */
    public int mode = 0;
    /**
     * questionsType and resultType are taken from the last sendMessageRequest or syncImages reply
     * and passed into the next message or image request. resultType also tags each new reply row.
     */
    public float questionsType = -1;
    public int resultType = -1;
    /**
     * Server path of the signature image. It is set by uploadImage for request 100 or by a reply
     * model, and it is sent with every syncImages call.
     */
    public String farmerSign = "";

    /**
     * Main-thread handler that runs UI work posted from recognizer, network and transfer
     * callbacks. The what codes are: 0 scroll, 1 send the draft, 2 play the newest row, 3 redraw
     * the pending local row, and 4 play a remote row after its download.
     */
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Scrolls the list that mode shows to its last item. It is posted 200 ms late when
                // recording starts or when the box gains focus.
                case 0:
                    if (mode == 0) {
                        localRecyclerView.scrollToPosition(localMsgs.size() - 1);
                    } else {
                        remoteRecyclerView.scrollToPosition(remoteMsgs.size() - 1);
                    }
                    break;
                case 1:
                    // A send request during recording is dropped. The text stays in the box and is
                    // sent by a later click, or by the next recognition result that arrives after
                    // isRecording has been cleared.
                    if (!isRecording) {
                        // Mode 0 appends to the local list and ends in sendMessageRequest. Mode 2
                        // below does the same on the remote list and ends in sendAnswerRequest.
                        if (mode == 0) {
                            showLoading("发送本地数据……");
                            // Typed text wins over recognized text: if the user edited the box,
                            // the draft's message and show text are replaced by the trimmed box
                            // text before it is copied.
                            if (!currentMsg.getMessage().equals(inputEditText.getText().toString().trim())) {
                                currentMsg.setMessage(inputEditText.getText().toString().trim());
                                currentMsg.setShowMessage(inputEditText.getText().toString().trim());
                            }
                            // A copy goes into the list, because currentMsg is the single reused
                            // draft and is overwritten by the next recognition result. The
                            // recording goes with the copy only, so a later typed message has none.
                            Msg msg1 = new Msg(currentMsg.getMessage(), currentMsg.getType());
                            msg1.setLoclPath(currentMsg.getLoclPath());
                            currentMsg.setLoclPath("");
                            msg1.setBoBaoMessage(currentMsg.getBoBaoMessage());
                            // An empty show text falls back to the message. Example: after
                            // iv_check_tag has cleared the show text and the box still equals the
                            // message, the message is shown.
                            msg1.setShowMessage(TextUtils.isEmpty(currentMsg.getShowMessage()) ? currentMsg.getMessage() : currentMsg.getShowMessage());
                            localMsgs.add(msg1);
                            // uploadAudioAndSend reads currentMsg rather than the box, so clearing
                            // the box on the next line does not change what is sent.
                            uploadAudioAndSend(msg1.getLoclPath());
                            inputEditText.setText("");
                            localAdapter.notifyItemInserted(localMsgs.size() - 1);
                            localRecyclerView.scrollToPosition(localMsgs.size() - 1);
                        } else if (mode == 2) {
                            showLoading("获取问题答案中……");
                            if (!currentMsg.getMessage().equals(inputEditText.getText().toString().trim())) {
                                currentMsg.setMessage(inputEditText.getText().toString().trim());
                                currentMsg.setShowMessage(inputEditText.getText().toString().trim());
                            }
                            Msg msg1 = new Msg(currentMsg.getMessage(), currentMsg.getType());
                            msg1.setLoclPath(currentMsg.getLoclPath());
                            currentMsg.setLoclPath("");
                            msg1.setBoBaoMessage(currentMsg.getBoBaoMessage());
                            msg1.setShowMessage(TextUtils.isEmpty(currentMsg.getShowMessage()) ? currentMsg.getMessage() : currentMsg.getShowMessage());
                            remoteMsgs.add(msg1);
                            uploadAudioAndSend(msg1.getLoclPath());
                            inputEditText.setText("");
                            remoteAdapter.notifyItemInserted(remoteMsgs.size() - 1);
                            remoteRecyclerView.scrollToPosition(remoteMsgs.size() - 1);
                        }
                    }
                    break;
                case 2:
                    // The holder is null when the newest row has no bound view, and then nothing
                    // plays. Callers post this what 300 ms after inserting the row.
                    SpeechNewMsgAdapter.ViewHolder holder;
                    if (mode == 0) {
                        holder = (SpeechNewMsgAdapter.ViewHolder) localRecyclerView.findViewHolderForAdapterPosition(localMsgs.size() - 1);
                    } else {
                        holder = (SpeechNewMsgAdapter.ViewHolder) remoteRecyclerView.findViewHolderForAdapterPosition(remoteMsgs.size() - 1);
                    }
                    if (null != holder) {
                        holder.startVoicePlay();
                    }
                    break;
                case 3:
                    // Rebinds the row whose model syncImages has just replaced, then clears the
                    // marker so the old position is not reused.
                    localAdapter.notifyItemChanged(pendingPosition);
                    pendingPosition = -1;
                    break;
                case 4:
                    // obj is the remote adapter position, boxed by the download callback.
                    // dismissLoading closes the progress that was shown before the download.
                    int position = (int) msg.obj;
                    dismissLoading();
                    SpeechNewMsgAdapter.ViewHolder holder1 = (SpeechNewMsgAdapter.ViewHolder) remoteRecyclerView.findViewHolderForAdapterPosition(position);
                    if (null != holder1) {
                        holder1.startVoicePlay();
                    }
                    break;
            }
        }
    };
    /**
     * Code 0 means the recognizer started normally and nothing is shown. Any other code is shown
     * in a toast.
     */
    public InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                showToast("初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案", true);
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_speech_new_main;
    }

    @Override
    public void initView() {
        getWindow().setStatusBarColor(Color.WHITE);  //状态栏设置白色背景
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); //状态栏字体黑色

        roleRadioGroup = findView(R.id.rg_check);
        addButton = findView(R.id.tv_newadd);
        actionButton = findView(R.id.action_btn);
        shenRadioButton = findView(R.id.rabt_shen);
        localRecyclerView = findView(R.id.meg_recycler_view);
        yuRadioButton = findView(R.id.rabt_yu);
        remoteRecyclerView = findView(R.id.yu_recycler_view);
        checkTagImage = findView(R.id.iv_check_tag);
        inputLayout = findView(R.id.rela_input);
        inputEditText = findView(R.id.et_send_text);
        // A multi-line input type together with setSingleLine(false) lets long text wrap over
        // several lines in the box.
        inputEditText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputEditText.setSingleLine(false);
        sendTextView = findView(R.id.iv_send);
        autoPutLayout = findView(R.id.rela_auto_put);
        recorderButton = findView(R.id.bt);

        // The screen starts on the remote list. Hiding the shen button means the radio group
        // offers no way to reach mode 0.
        mode = 2;
        localRecyclerView.setVisibility(View.GONE);
        remoteRecyclerView.setVisibility(View.VISIBLE);

        shenRadioButton.setVisibility(View.GONE);
        yuRadioButton.performClick();

        // Stops any audio left playing in the shared player singletons.
        stopPlayback();
    }

    @Override
    public void initData() {
        // 初始化语音SDK
        SpeechUtility.createUtility(this, "appid=" + "YOUR_APP_ID");
        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        speechRecognizer = SpeechRecognizer.createRecognizer(this, initListener);


        // The local list keeps a view cache of 600 rows and its own recycled view pool. The remote
        // list uses the defaults.
        LinearLayoutManager localLayoutManager = new LinearLayoutManager(this);
        localLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        localRecyclerView.setLayoutManager(localLayoutManager);
        // The third argument is the same mode number this activity uses: 0 for local and 2 for
        // remote.
        localAdapter = new SpeechNewMsgAdapter(this, localMsgs, 0);
        localRecyclerView.setAdapter(localAdapter);
        localRecyclerView.scrollToPosition(localMsgs.size() - 1);
        localRecyclerView.setHasFixedSize(true);
        localRecyclerView.setNestedScrollingEnabled(true);
        localRecyclerView.setItemViewCacheSize(600);
        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        localRecyclerView.setRecycledViewPool(pool);

        LinearLayoutManager remoteLayoutManager = new LinearLayoutManager(this);
        remoteLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        remoteRecyclerView.setLayoutManager(remoteLayoutManager);
        remoteAdapter = new SpeechNewMsgAdapter(this, remoteMsgs, 2);
        remoteRecyclerView.setAdapter(remoteAdapter);
        remoteRecyclerView.scrollToPosition(remoteMsgs.size() - 1);

        // The click listeners point these animators at the tapped row's icon and view before each
        // play.
        leftVoiceAnimator = new VoiceAnimator(CommonUtils.getAppContext(), 2);
        TtsPlayer.getInstance(this).setAnimator(leftVoiceAnimator);

        rightVoiceAnimator = new VoiceAnimator(CommonUtils.getAppContext(), 1);
        AudioPlayer.getInstance().setAnimator(rightVoiceAnimator);

        // Seeds the draft. "start" is replaced by the first recognition result (the else branch of
        // onResult) or by the trimmed box text at send time. Type 1 marks the draft as the user's
        // own message.
        currentMsg.setMessage("start");
        currentMsg.setBoBaoMessage("");
        currentMsg.setShowMessage("");
        currentMsg.setType(1);
        currentMsg.setLoclPath("");
    }

    @Override
    public void initListener() {
        // Switching roles changes mode and the visible list, and stops playback so audio from the
        // hidden list does not keep running.
        roleRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.rabt_shen) {
                mode = 0;
                localRecyclerView.setVisibility(View.VISIBLE);
                remoteRecyclerView.setVisibility(View.GONE);
            } else if (checkedId == R.id.rabt_yu) {
                mode = 2;
                localRecyclerView.setVisibility(View.GONE);
                remoteRecyclerView.setVisibility(View.VISIBLE);
            }
            stopPlayback();
        });

        recorderButton.setAudioButtonCallbackListener(new AudioButtonCallbackListener() {
            @Override
            public void onRecordStart() {
                // Stops reply speech and recording playback before listening starts.
                AudioPlayer.getInstance().stop();
                TtsPlayer.getInstance(SpeechNewMainActivity.this).stop(false);
                if (null == speechRecognizer) {
                    showToast("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化", true);
                    return;
                }

                // Scrolls to the newest row after 200 ms. Clearing focus makes the focus listener
                // hide the keyboard.
                uiHandler.sendEmptyMessageDelayed(0, 200);
                inputEditText.clearFocus();
                startVoiceRecognition();
            }

            @Override
            public void onRecordStop() {
                if (null == speechRecognizer) {
                    showToast("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化", true);
                    return;
                }
                // Stopping lets the recognizer deliver its remaining results to onResult. Clearing
                // isRecording lets the send click from those results go through.
                speechRecognizer.stopListening();
                speechRecognizer.setParameter("params", null);
                isRecording = false;
            }

            @Override
            public void onRecordFinish(float seconds) {
                // Same steps as onRecordStop, for when the button finishes by itself. The seconds
                // value is not used.
                speechRecognizer.stopListening();
                speechRecognizer.setParameter("params", null);
                isRecording = false;
            }
        });

        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus, shows the keyboard, puts the cursor after the trimmed text and scrolls
                // to the end 200 ms later. On losing focus, hides the keyboard.
                if (hasFocus) {
                    showKeyboard();
                    inputEditText.setSelection(inputEditText.getText().toString().trim().length());
                    uiHandler.sendEmptyMessageDelayed(0, 200);
                } else {
                    hideKeyboard();
                }
            }
        });

        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action uses the same empty check as iv_send and also posts
                // what 1. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    if (TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
                        showToast("无待发送数据！", true);
                    } else {
                        uiHandler.sendEmptyMessage(1);
                    }
                    return true;
                }
                return false;
            }
        });

        localAdapter.setOnItemClickListener(new OnMsgClickListener() {
            @Override
            public void onMsgClick(View view, int position, View imageView) {
                // Opens PaintActivity with request 100, a white 800x800 cropped PNG canvas and no
                // starting image. onActivityResult handles the result.
                if (view.getId() == R.id.tv_cheng_signa) {
                    stopPlayback();
                    Intent intent = new Intent(SpeechNewMainActivity.this, PaintActivity.class);
                    intent.putExtra("background", Color.WHITE);
                    intent.putExtra("width", 800);
                    intent.putExtra("height", 800);
                    intent.putExtra("crop", true);
                    intent.putExtra("format", "PNG");
                    intent.putExtra("image", "");
                    startActivityForResult(intent, 100);
                } else if (view.getId() == R.id.tv_cheng_an) {
                    stopPlayback();
                    // Opens the camera with request 101. pendingPosition records the row so
                    // syncImages can attach the returned model to it.
                    Intent intent = new Intent(SpeechNewMainActivity.this, CameraActivity.class);
                    intent.putExtra("forTag", "图片来源：拍摄");
                    startActivityForResult(intent, 101);
                    pendingPosition = position;
                } else {
                    // 语音播报
                    if (localMsgs.get(position).getType() == 0) {
                        if (AudioPlayer.getInstance().isPlaying()) {
                            AudioPlayer.getInstance().stop();
                        }
                        if (TtsPlayer.getInstance(SpeechNewMainActivity.this).isSpeaking()) {
                            TtsPlayer.getInstance(SpeechNewMainActivity.this).stop(false);
                        } else {
                            leftVoiceAnimator.setIconView((ImageView) imageView);
                            leftVoiceAnimator.setAnimView((ImageView) view);
                            TtsPlayer.getInstance(SpeechNewMainActivity.this).speak(localMsgs.get(position).getBoBaoMessage());
                        }
                    } else {
                        // Type 1 user rows toggle recording playback. A missing path and a missing
                        // file each get their own toast.
                        if (TtsPlayer.getInstance(SpeechNewMainActivity.this).isSpeaking()) {
                            TtsPlayer.getInstance(SpeechNewMainActivity.this).stop(false);
                        }
                        if (AudioPlayer.getInstance().isPlaying()) {
                            AudioPlayer.getInstance().stop();
                        } else {
                            if (TextUtils.isEmpty(localMsgs.get(position).getLoclPath())) {
                                showToast("未找到此条录音的本地路径", true);
                            } else {
                                if (new File(localMsgs.get(position).getLoclPath()).exists()) {
                                    rightVoiceAnimator.setIconView((ImageView) imageView);
                                    rightVoiceAnimator.setAnimView((ImageView) view);
                                    AudioPlayer.getInstance().play(SpeechNewMainActivity.this, localMsgs.get(position).getLoclPath());
                                } else {
                                    showToast("此条录音的本地文件不存在", true);
                                }
                            }
                        }
                    }
                }
            }
        });

        localAdapter.setOnPicDeleteListener(new SpeechNewMsgAdapter.OnPicDeleteListener() {
            @Override
            public void onPicDelete(String fileUrl, int position) {
                // The dialog cannot be cancelled by touching outside it; only the confirm button
                // removes the photo.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(SpeechNewMainActivity.this);
                builder.title(R.string.notifyTitle);
                builder.content(R.string.del_pic);
                builder.negativeText(R.string.cancel);
                builder.negativeColorRes(R.color.red_pressed);
                builder.positiveText(R.string.confirm);
                builder.onPositive((MaterialDialog dialog, DialogAction which) -> {
                    // Removes the first entry equal to fileUrl. syncImages(101) sends the
                    // shortened list, and a photo stored under serverUrl is also deleted on the
                    // server from a worker thread.
                    photoPaths.remove(fileUrl);
                    pendingPosition = position;
                    syncImages(101);
                    if (fileUrl.startsWith(AppGlobals.serverUrl)) {
                        new Thread(() -> {
                            FileTransfer.delete(true, fileUrl);
                        }).start();
                    }
                });
                builder.cancelable(false);
                builder.show();
            }
        });

        remoteAdapter.setOnItemClickListener(new OnMsgClickListener() {
            @Override
            public void onMsgClick(View v, int position, View imageView) {
                // 语音播报
                if (remoteMsgs.get(position).getType() == 0) {
                    if (AudioPlayer.getInstance().isPlaying()) {
                        AudioPlayer.getInstance().stop();
                    }
                    if (TtsPlayer.getInstance(SpeechNewMainActivity.this).isSpeaking()) {
                        TtsPlayer.getInstance(SpeechNewMainActivity.this).stop(false);
                    } else {
                        leftVoiceAnimator.setIconView((ImageView) imageView);
                        leftVoiceAnimator.setAnimView((ImageView) v);
                        TtsPlayer.getInstance(SpeechNewMainActivity.this).speak(remoteMsgs.get(position).getBoBaoMessage());
                    }
                } else {
                    if (TtsPlayer.getInstance(SpeechNewMainActivity.this).isSpeaking()) {
                        TtsPlayer.getInstance(SpeechNewMainActivity.this).stop(false);
                    }
                    if (AudioPlayer.getInstance().isPlaying()) {
                        AudioPlayer.getInstance().stop();
                    } else {
                        if (TextUtils.isEmpty(remoteMsgs.get(position).getLoclPath())) {
                            showToast("未找到此条录音的本地路径", true);
                        } else {
                            if (new File(remoteMsgs.get(position).getLoclPath()).exists()) {
                                rightVoiceAnimator.setIconView((ImageView) imageView);
                                rightVoiceAnimator.setAnimView((ImageView) v);
                                AudioPlayer.getInstance().play(SpeechNewMainActivity.this, remoteMsgs.get(position).getLoclPath());
                            } else {
                                // A value of 1 marks rows built by loadHistory, whose recording
                                // can be fetched from httpPath into the local path loadHistory
                                // assigned. A value of 0 means a recording made on this device
                                // whose file is gone.
                                if (remoteMsgs.get(position).getGetHistoryForNet() == 0) {
                                    showToast("此条录音的本地文件不存在", true);
                                } else if (remoteMsgs.get(position).getGetHistoryForNet() == 1) {
                                    showProgress();
                                    // The transfer runs on a worker thread. On success it posts
                                    // what 4 with the position, so playback starts on the main
                                    // thread.
                                    new Thread(() -> {
                                        FileTransfer.transfer(false, remoteMsgs.get(position).getHttpPath(), remoteMsgs.get(position).getLoclPath(), new ResultCallback() {
                                            @Override
                                            public void onSuccess(String response) {
                                                // 下载完成后通知界面播放该条录音
                                                Message message = Message.obtain();
                                                message.what = 4;
                                                message.obj = position;
                                                uiHandler.sendMessage(message);
                                            }

                                            @Override
                                            public void onFailure(String error) {
                                                dismissLoading();
                                                showToast(error, true);
                                            }
                                        });
                                    }).start();
                                }
                            }
                        }
                    }
                }
            }
        });

        remoteAdapter.setOnFileClickListener(new SpeechNewMsgAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(String filePath) {
                // Takes the name after the last slash; for example, "x/y/report.xlsx" gives
                // "report.xlsx". Any file with that name in the app's external Downloads directory
                // is deleted before the download starts again.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                File fileTemp = new File(SpeechNewMainActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                if (fileTemp.exists()) {
                    fileTemp.delete();
                }
                downloadAndOpenFile(filePath);
            }
        });

        addButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        checkTagImage.setOnClickListener(this);
        sendTextView.setOnClickListener(this);

        // One toggle at startup swaps the input row and the recorder row from the state declared
        // in the layout, and clears the draft text.
        checkTagImage.performClick();
    }

    /**
     * Rebuilds the recognizer parameters for each session. Setting params to null first drops the
     * previous values. The session then uses the cloud engine, JSON results, Mandarin, a 3000 ms
     * leading-silence limit, a 15000 ms trailing-silence limit, punctuation in results, and WAV
     * audio saved to a new file.
     */
    @SuppressLint("NewApi")
    public final void startVoiceRecognition() {
        speechRecognizer.setParameter("params", null);
        // 设置听写引擎
        speechRecognizer.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        speechRecognizer.setParameter("result_type", "json");
        speechRecognizer.setParameter("language", "zh_cn");
        // 设置语言区域
        speechRecognizer.setParameter("accent", "mandarin");
        speechRecognizer.setParameter("nunum", "1");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        speechRecognizer.setParameter("dwa", "wpgs");
        speechRecognizer.setParameter("vad_bos", "3000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        speechRecognizer.setParameter("vad_eos", "15000");
        speechRecognizer.setParameter("asr_ptt", "1");
        speechRecognizer.setParameter("audio_format", "wav");

        // Builds the path as the msc directory plus "/<current millis>.wav". The listener captures
        // it, so every result of this session refers to the same file.
        String path = FileUtils.getInstance().getDirPath(SpeechNewMainActivity.this, "msc", false) + "/" + System.currentTimeMillis() + ".wav";
        speechRecognizer.setParameter("asr_audio_path", path);
        speechRecognizer.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {

            }

            @Override
            public void onBeginOfSpeech() {
                // Counts each begin of speech for the first-result check in onResult, and marks
                // recording as active.
                speechBeginCount++;
                isRecording = true;
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                // Empty text from a parse failure or a result with no words leaves the draft and
                // the box unchanged.
                String inputText = parseRecognizerResult(recognizerResult.getResultString());
                if (!TextUtils.isEmpty(inputText)) {
                    // 因为语音识别对象会回调多次，所以要通过此方法判断是否为第一次回调，然后来重新给输入框赋值
                    if (speechBeginCount == resultCount) {
                        // Append path: the new words are added to the draft, and the box and all
                        // three draft texts get the same trimmed string.
                        StringBuilder builder = new StringBuilder();
                        builder.append(currentMsg.getMessage());
                        builder.append(inputText);

                        inputEditText.setText(builder.toString().trim());
                        currentMsg.setMessage(builder.toString().trim());
                        currentMsg.setBoBaoMessage(builder.toString().trim());
                        currentMsg.setShowMessage(builder.toString().trim());
                    } else {
                        resultCount++;
                        inputEditText.setText(inputText);
                        currentMsg.setMessage(inputText);
                        currentMsg.setBoBaoMessage(inputText);
                        currentMsg.setShowMessage(inputText);
                        currentMsg.setType(1);
                        // Only the first result of an utterance records the audio path, so
                        // appended results keep the file that startVoiceRecognition chose for this
                        // session until the draft is sent.
                        currentMsg.setLoclPath(path);
                    }
                    // Posts what 1 through onViewClick. uiHandler ignores it while isRecording is
                    // true, so the draft is sent only by a result that arrives after recording
                    // stops.
                    sendTextView.performClick();
                }
            }

            @Override
            public void onError(SpeechError speechError) {

            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            }
        });
    }

    /**
     * Stops whichever of the two players is active. It is called before switching lists, opening
     * other screens and starting a new session.
     */
    public final void stopPlayback() {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }
        if (TtsPlayer.getInstance(this).isSpeaking()) {
            TtsPlayer.getInstance(this).stop(false);
        }
    }

    @Override
    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.tv_newadd:
                stopPlayback();
                createNewSession(false, 0);
                break;
            case R.id.action_btn:
                stopPlayback();
                // Opens the history list with request 111. The chosen sess_id comes back to
                // onActivityResult.
                openActivityForResult(this, HistoryListActivity.class, null, 111);
                break;
            case R.id.iv_send:
                if (TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
                    showToast("无待发送数据！", true);
                } else {
                    uiHandler.sendEmptyMessage(1);
                }
                break;
            case R.id.iv_check_tag:
                // Swaps the two rows. The recorder row takes the input row's visibility before the
                // input row flips. Example: with the input row VISIBLE, the recorder row becomes
                // VISIBLE, the icon becomes speech_tag2 and the input row becomes GONE; the next
                // click reverses this.
                autoPutLayout.setVisibility(inputLayout.getVisibility() == View.VISIBLE ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
                checkTagImage.setImageResource(inputLayout.getVisibility() == View.VISIBLE ? R.drawable.speech_tag2 : R.drawable.speech_tag);
                inputEditText.setText("");
                currentMsg.setBoBaoMessage("");
                currentMsg.setShowMessage("");
                inputLayout.setVisibility(inputLayout.getVisibility() == View.VISIBLE ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
                break;
        }
    }

    /**
     * Calls GetNewSession with the stored session id, or -1 if there is none. On success the
     * returned id replaces the stored one and the remote list is emptied. With fromHistory set,
     * sessId is then loaded even if the server reported failure, and the success toast is skipped.
     */
    public final void createNewSession(boolean fromHistory, int sessId) {
        ApiRetrofit.getInstance().GetNewSession(new AnswerRequest(preferences.getInt("session_id", -1)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseNewComResult<String>>() {
                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        showToast(e.toString(), true);
                    }

                    @Override
                    @SuppressLint("NewApi")
                    public void onNext(BaseNewComResult<String> result) {
                        if (null != result) {
                            // An expired session logs out and starts LoginActivity as a new task
                            // with the old task cleared, so Back cannot return here. Every request
                            // in this class handles expiry the same way.
                            if (result.getIsExpired()) {
                                dismissLoading();
                                showToast(result.getMessage(), true);
                                LoginManager.getInstance().logout(SpeechNewMainActivity.this.getApplicationContext());
                                Intent intent = new Intent(SpeechNewMainActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                if (result.getIsSuccess()) {
                                    preferences.putInt("session_id", result.getSession_id());
                                    mode = 2;
                                    remoteMsgs.clear();
                                    remoteAdapter.notifyDataSetChanged();
                                    if (!fromHistory) {
                                        showToast(result.getMessage(), true);
                                    }
                                } else {
                                    showToast(result.getMessage(), true);
                                }
                                if (fromHistory) {
                                    loadHistory(sessId);
                                }
                            }
                        } else {
                            showToast("新建对话，智能语音服务没有任何返回值!", true);
                        }
                    }
                });
    }

    /**
     * Rebuilds the remote list from one saved session. Each history item becomes a question row
     * (type 1) followed by an answer row (type 0), so n items add 2n rows. sessId is stored as the
     * current session, so the next sendAnswerRequest sends it.
     */
    @SuppressLint("NewApi")
    public final void loadHistory(int sessId) {
        showProgress();
        ApiRetrofit.getInstance().GetOneHistory(new HistoryInfoModel(sessId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseNewComResult<List<HistoryInfoModel>>>() {
                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        showToast(e.getMessage(), true);
                    }

                    @Override
                    public void onNext(BaseNewComResult<List<HistoryInfoModel>> result) {
                        if (result.getIsExpired()) {
                            dismissLoading();
                            showToast(result.getMessage(), true);
                            LoginManager.getInstance().logout(SpeechNewMainActivity.this.getApplicationContext());
                            Intent intent = new Intent(SpeechNewMainActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            if (result.getIsSuccess()) {
                                preferences.putInt("session_id", sessId);
                                if (result.getMyModel().isEmpty()) {
                                    showToast("该历史记录为空！", true);
                                } else {
                                    result.getMyModel().stream().forEach(item -> {
                                        // A recording stored under serverUrl gets a local target
                                        // path in the msc directory, named after the server file.
                                        // The remote click listener downloads into that path on
                                        // first play.
                                        if (!TextUtils.isEmpty(item.getVoice_file_path()) && item.getVoice_file_path().startsWith(AppGlobals.serverUrl)) {
                                            item.setLocd_voice_file_path(FileUtils.getInstance().getDirPath(SpeechNewMainActivity.this, "msc", false) + File.separator + CommonUtils.getFileName(item.getVoice_file_path()));
                                        }

                                        Msg msg = new Msg(item.getMessage(), 1);
                                        msg.setLoclPath(item.getLocd_voice_file_path());
                                        msg.setHttpPath(item.getVoice_file_path());
                                        // The question's spoken text stays empty when the item has
                                        // no recording.
                                        msg.setBoBaoMessage(TextUtils.isEmpty(item.getVoice_file_path()) ? "" : item.getMessage());
                                        msg.setShowMessage(item.getMessage());
                                        msg.setGetHistoryForNet(1);
                                        if (!TextUtils.isEmpty(item.getAnswer_file_path())) {
                                            // answer_file_path holds a JSON array that Gson parses
                                            // into AnswerFileModel entries. Each of the two rows
                                            // gets its own parsed list.
                                            List<AnswerFileModel> models = AppGlobals.gson.fromJson(item.getAnswer_file_path(), new TypeToken<List<AnswerFileModel>>() {
                                            }.getType());
                                            msg.setAnswer_file_path(models);
                                        }
                                        remoteMsgs.add(msg);

                                        Msg msg1 = new Msg(item.getResult_message(), 0);
                                        msg1.setLoclPath("");
                                        msg1.setBoBaoMessage(item.getResult_message());
                                        msg1.setShowMessage(item.getResult_message());
                                        msg1.setGetHistoryForNet(1);
                                        if (!TextUtils.isEmpty(item.getAnswer_file_path())) {
                                            List<AnswerFileModel> models = AppGlobals.gson.fromJson(item.getAnswer_file_path(), new TypeToken<List<AnswerFileModel>>() {
                                            }.getType());
                                            msg1.setAnswer_file_path(models);
                                        }
                                        remoteMsgs.add(msg1);
                                    });
                                }
                                remoteAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    /**
     * Concatenates the first candidate "w" of every "cw" entry in the "ws" array. Example: ws of
     * [{cw:[{w:"打"}]},{cw:[{w:"开"}]}] gives "打开".
     */
    public final String parseRecognizerResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONObject wsItem = words.getJSONObject(i);
                JSONArray items = wsItem.getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    public final void sendMessageRequest(MeaaageRequest messageRequest, String httpPath) {
        // Drops one trailing punctuation character. \p{Punct} covers ASCII punctuation only, so
        // "开门?" becomes "开门", "开门!!" becomes "开门!", and "开门。" is unchanged. The empty check comes
        // first because substring would fail on an empty message.
        if (!TextUtils.isEmpty(messageRequest.getMessage()) && messageRequest.getMessage().substring(messageRequest.getMessage().length() - 1).matches("[\\p{Punct}]")) {
            messageRequest.setMessage(messageRequest.getMessage().substring(0, messageRequest.getMessage().length() - 1));
        }
        // The path is null when no recording was uploaded.
        messageRequest.setVoice_file_path(httpPath);
        ApiRetrofit.getInstance().NewSendData(messageRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseNewComResult<ReceiveModel>>() {
                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable error) {
                        dismissLoading();
                        showToast(error.toString(), true);
                    }

                    @Override
                    public void onNext(BaseNewComResult<ReceiveModel> result) {
                        if (null != result) {
                            if (result.getIsExpired()) {
                                dismissLoading();
                                showToast(result.getMessage(), true);
                                LoginManager.getInstance().logout(SpeechNewMainActivity.this.getApplicationContext());
                                Intent intent = new Intent(SpeechNewMainActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                // Stores the type values, which are passed into the next message
                                // and image requests.
                                questionsType = result.getQuestions_type();
                                resultType = result.getResult_type();
                                if (null != result.getMyModel()) {
                                    farmerSign = result.getMyModel().getFarmerSign();
                                    photoPaths.clear();
                                    // Splitting an empty field gives one empty entry; syncImages
                                    // filters it out before sending.
                                    photoPaths.addAll(Arrays.asList(result.getMyModel().getImmunizationFilePhoto().split(",")));
                                }
                                // The reply becomes a type 0 row in the local list.
                                Msg msg = new Msg(result.getMessage(), 0, result.getVoic_message(), result.getMessage(), resultType);
                                msg.setGetModel(result.getMyModel());
                                localMsgs.add(msg);
                                localAdapter.notifyItemInserted(localMsgs.size() - 1);
                                localRecyclerView.scrollToPosition(localMsgs.size() - 1);
                                if (!TextUtils.isEmpty(result.getVoic_message())) {
                                    // Plays the new reply after 300 ms through what 2, but only
                                    // when the reply has voice text.
                                    uiHandler.sendEmptyMessageDelayed(2, 300);
                                }
                            }
                        } else {
                            showToast("智能语音服务没有任何返回值!", true);
                        }
                    }
                });
    }

    /**
     * Sends the draft with the stored session id, or -1 if there is none. On success it stores the
     * id the server returns, appends the answer row with its attached files to the remote list,
     * and plays it 300 ms later if the response carries a message.
     */
    public final void sendAnswerRequest(AnswerRequest answerRequest) {
        answerRequest.setSession_id(preferences.getInt("session_id", -1));
        ApiRetrofit.getInstance().GetAnswerData(answerRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseNewComResult<String>>() {
                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        showToast(e.toString(), true);
                    }

                    @Override
                    @SuppressLint("NewApi")
                    public void onNext(BaseNewComResult<String> result) {
                        if (null != result) {
                            if (result.getIsExpired()) {
                                dismissLoading();
                                showToast(result.getMessage(), true);
                                LoginManager.getInstance().logout(SpeechNewMainActivity.this.getApplicationContext());
                                Intent intent = new Intent(SpeechNewMainActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                if (result.getIsSuccess()) {
                                    preferences.putInt("session_id", result.getSession_id());
                                    Msg msg = new Msg(result.getMyModel(), 0, result.getMyModel(), "", resultType);
                                    msg.setAnswer_file_path(result.getAnswer_file_path());
                                    remoteMsgs.add(msg);
                                    remoteAdapter.notifyItemInserted(remoteMsgs.size() - 1);
                                    remoteRecyclerView.scrollToPosition(remoteMsgs.size() - 1);
                                    if (!TextUtils.isEmpty(result.getMessage())) {
                                        uiHandler.sendEmptyMessageDelayed(2, 300);
                                    }
                                } else {
                                    showToast(result.getMessage(), true);
                                }
                            }
                        } else {
                            showToast("智能语音服务没有任何返回值!", true);
                        }
                    }
                });
    }

    /**
     * Sends farmerSign and the photo list to NewSendData, then updates local state from the reply.
     * pageType is the request code of the activity that changed the images (100 signature, 101
     * photos), and it decides both the request kind and how the reply is shown.
     */
    @SuppressLint("NewApi")
    public final void syncImages(int pageType) {
        showLoading("同步图片中……");
        // Drops empty entries; for example, ["", "a.jpg", "b.jpg"] is joined as "a.jpg,b.jpg".
        List<String> filterList = photoPaths.stream().filter(item -> !TextUtils.isEmpty(item)).collect(Collectors.toList());
        // The request kind is 4 for a signature (100) and 5 for any other page type.
        ApiRetrofit.getInstance().NewSendData(new MeaaageRequest(farmerSign, TextUtils.join(",", filterList.toArray()), questionsType, pageType == 100 ? 4 : 5))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseNewComResult<ReceiveModel>>() {
                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable error) {
                        dismissLoading();
                        showToast(error.toString(), true);
                    }

                    @Override
                    public void onNext(BaseNewComResult<ReceiveModel> result) {
                        if (null != result) {
                            if (result.getIsExpired()) {
                                dismissLoading();
                                showToast(result.getMessage(), true);
                                LoginManager.getInstance().logout(SpeechNewMainActivity.this.getApplicationContext());
                                Intent intent = new Intent(SpeechNewMainActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                questionsType = result.getQuestions_type();
                                resultType = result.getResult_type();
                                if (null != result.getMyModel()) {
                                    farmerSign = result.getMyModel().getFarmerSign();
                                    photoPaths.clear();
                                    photoPaths.addAll(Arrays.asList(result.getMyModel().getImmunizationFilePhoto().split(",")));
                                } else {
                                    // When the reply has no model, a photo sync keeps the filtered
                                    // list it sent.
                                    if (pageType == 101) {
                                        photoPaths.clear();
                                        photoPaths.addAll(filterList);
                                    }
                                }
                                // A signature sync adds a reply row in the same way as
                                // sendMessageRequest. A photo sync puts the new model on the
                                // pending row and posts what 3 to redraw it.
                                if (pageType == 100) {
                                    Msg msg = new Msg(result.getMessage(), 0, result.getVoic_message(), result.getMessage(), resultType);
                                    msg.setGetModel(result.getMyModel());
                                    localMsgs.add(msg);
                                    localAdapter.notifyItemInserted(localMsgs.size() - 1);
                                    localRecyclerView.scrollToPosition(localMsgs.size() - 1);
                                    if (!TextUtils.isEmpty(result.getVoic_message())) {
                                        uiHandler.sendEmptyMessageDelayed(2, 300);
                                    }
                                } else if (pageType == 101) {
                                    localMsgs.get(pendingPosition).setGetModel(result.getMyModel());
                                    uiHandler.sendEmptyMessage(3);
                                }
                                dismissLoading();
                            }
                        } else {
                            showToast("智能语音服务没有任何返回值!", true);
                        }
                    }
                });
    }

    /**
     * Downloads a file with FileDownloader and opens it with ACTION_VIEW through a FileProvider
     * URI (authority: package name plus ".fileprovider"), granting read permission. The MIME type
     * is always the spreadsheet type, so only apps that accept it are offered. Progress updates do
     * nothing.
     */
    public final void downloadAndOpenFile(String httpPath) {
        FileDownloader downloader = new FileDownloader(this);
        downloader.setListener(new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                SpeechNewMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onDownloaded(String filePath) {
                final Uri uri = FileProvider.getUriForFile(SpeechNewMainActivity.this, getPackageName() + ".fileprovider", new File(Uri.parse(filePath).getPath()));
                String fileType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, fileType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Checking resolveActivity first avoids ActivityNotFoundException when no app can
                // view the file.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    showToast("无打开此文件的对应程序！", true);
                }

            }

            @Override
            public void onFailed(String error) {
                showToast("文件下载失败，请稍后重试", true);
            }
        });
        downloader.setUrl(httpPath);
        downloader.start(this);
    }

    /**
     * Uploads an image to root/Gao/VoiceImage/<LoginName>/<prefix><dateTime>.jpg. id is the
     * activity request code: 100 stores the returned path as farmerSign, 101 adds it to
     * photoPaths, and syncImages(id) then reports the change.
     */
    public final void uploadImage(String filePath, int id) {
        showLoading("上传图片中……");
        String rootPath = FileTransfer.getRootPath();
        String dateTime = FileTransfer.getDateTimeString();
        String prefix = FileTransfer.getFilePrefix();
        FileTransfer.transfer(true, filePath, rootPath + File.separator + "Gao" + File.separator + "VoiceImage" + File.separator + preferences.getString("LoginName", "") + File.separator + prefix + dateTime + ".jpg", new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                if (id == 100) {
                    farmerSign = response;
                } else if (id == 101) {
                    photoPaths.add(response);
                }
                dismissLoading();
                syncImages(id);
            }

            @Override
            public void onFailure(String error) {
                dismissLoading();
                showToast(error, true);
            }
        });
    }

    public final void uploadAudioAndSend(String fileLocalPath) {
        File file = new File(fileLocalPath);
        if (file.exists()) {
            String remotePath = FileTransfer.getRootPath()
                    + File.separator + "Gao"
                    + File.separator + "VoiceAudio"
                    + File.separator + preferences.getString("LoginName", "")
                    + File.separator + CommonUtils.getFileName(fileLocalPath);
            FileTransfer.transfer(false, fileLocalPath, remotePath, new ResultCallback() {
                @Override
                public void onSuccess(String httpPath) {
                    if (mode == 0) {

                        MeaaageRequest messageRequest = new MeaaageRequest(TextUtils.isEmpty(currentMsg.getShowMessage()) ? currentMsg.getMessage() : currentMsg.getShowMessage(),
                                questionsType, resultType);
                        sendMessageRequest(messageRequest, httpPath);

                    } else if (mode == 2) {
                        AnswerRequest answerRequest = new AnswerRequest(new AnswerRequestModel(TextUtils.isEmpty(currentMsg.getShowMessage()) ? currentMsg.getMessage() : currentMsg.getShowMessage(), httpPath));
                        sendAnswerRequest(answerRequest);
                    }
                }

                @Override
                public void onFailure(String error) {
                    // On upload failure nothing is sent, and the row already added by uiHandler
                    // stays in the list.
                    dismissLoading();
                    showToast(error, true);
                }
            });
        } else {
            if (mode == 0) {
                MeaaageRequest messageRequest = new MeaaageRequest(TextUtils.isEmpty(currentMsg.getShowMessage()) ? currentMsg.getMessage() : currentMsg.getShowMessage(),
                        questionsType, resultType);
                sendMessageRequest(messageRequest, null);
            } else if (mode == 2) {
                AnswerRequest answerRequest = new AnswerRequest(new AnswerRequestModel(TextUtils.isEmpty(currentMsg.getShowMessage()) ? currentMsg.getMessage() : currentMsg.getShowMessage(), null));
                sendAnswerRequest(answerRequest);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled screen changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                case 101:
                    // Both image requests pass imageLocalUri through ImageProcessor and upload the
                    // processed image, using the request code as the upload id.
                    ImageProcessor.process(SpeechNewMainActivity.this, data.getStringExtra("imageLocalUri"), new ResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            uploadImage(response, requestCode);
                            dismissLoading();
                        }

                        @Override
                        public void onFailure(String error) {
                            dismissLoading();
                            showToast(error, true);
                        }
                    });
                    break;
                case 111:
                    // A history pick empties the remote list, then createNewSession(true, id) gets
                    // a session before loadHistory fills the list. The id is -1 when the extra is
                    // absent.
                    mode = 2;
                    remoteMsgs.clear();
                    remoteAdapter.notifyDataSetChanged();
                    createNewSession(true, data.getIntExtra("sess_id", -1));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (speechRecognizer != null) {
            // Cancels any running session before destroying the recognizer. TTS is stopped with
            // true here, whereas every other call uses false. Clearing AppGlobals.currentText
            // resets that shared value when the screen closes.
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        AudioPlayer.getInstance().stop();
        TtsPlayer.getInstance(this).stop(true);

        AppGlobals.currentText = "";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback of recordings stops while the screen is paused. onResume calls resume on the
        // same player.
        AudioPlayer.getInstance().stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        AudioPlayer.getInstance().resume();
    }
}
