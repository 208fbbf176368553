/*
 * Turns a list of Msg rows into conversation bubbles for a RecyclerView and sends taps back to the
 * screen through three optional listeners. Every row inflates the same layout. onBindViewHolder
 * then sets the alignment and colour by message type and rebuilds the file links. For replies in
 * mode 0 that carry a ReceiveModel, it also rebuilds the form section with one photo tile per
 * comma-separated URL. Photo tiles load their images asynchronously into the cache directory
 * through FileTransfer. The adapter keeps the caller's list itself, so changes to it appear after
 * the usual RecyclerView notify calls.
 */
package com.sl.tj.gaohebeivoice.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sl.tj.gaohebeivoice.Data.AnswerFileModel;
import com.sl.tj.gaohebeivoice.Data.Msg;
import com.sl.tj.gaohebeivoice.Data.ReceiveModel;
import com.sl.tj.gaohebeivoice.R;

import java.io.File;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.FileTransfer;
import unnamed.OnMsgClickListener;
import unnamed.ResultCallback;

/**
 * Rows of a conversation: the user's questions (type 1) on the right, replies (type 0) on the left,
 * each with its voice control and its answer files. In mode 0 a reply that carries a form also shows
 * the form's signature and photo buttons and its photos, each with a delete.
 */
public class SpeechNewMsgAdapter extends RecyclerView.Adapter<SpeechNewMsgAdapter.ViewHolder> {
    /**
     * Receives the photo URL to delete and the adapter position the row had when it was bound.
     */
    public interface OnPicDeleteListener {
        void onPicDelete(String fileUrl, int position);
    }

    /**
     * Receives the file's server URL, not a local path, because onBindViewHolder passes
     * AnswerFileModel.getUrl().
     */
    public interface OnFileClickListener {
        void onFileClick(String filePath);
    }

    public Context context;
    public List<Msg> msgList;
    /**
     * Only 0 turns on the form section for replies; any other value hides it on every row.
     */
    public int mode;
    /**
     * Every listener is optional: each tap checks for null, so with no listener set the tap does
     * nothing.
     */
    public OnMsgClickListener itemClickListener;
    public OnPicDeleteListener picDeleteListener;
    public OnFileClickListener fileClickListener;

    public SpeechNewMsgAdapter(Context context, List<Msg> msgList, int mode) {
        this.context = context;
        this.msgList = msgList;
        this.mode = mode;
    }

    public void setOnItemClickListener(OnMsgClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnPicDeleteListener(OnPicDeleteListener listener) {
        this.picDeleteListener = listener;
    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        this.fileClickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout bubble;
        public ImageView voiceView;
        public ImageView iconView;
        public TextView msgView;
        public LinearLayout fileList;
        public LinearLayout formLayout;
        public LinearLayout photoList;

        public ViewHolder(View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.ll_bubble);
            voiceView = itemView.findViewById(R.id.iv_voice);
            iconView = itemView.findViewById(R.id.iv_voice_icon);
            msgView = itemView.findViewById(R.id.tv_msg);
            fileList = itemView.findViewById(R.id.ll_files);
            formLayout = itemView.findViewById(R.id.ll_form);
            photoList = itemView.findViewById(R.id.ll_photos);
            // One listener is shared by the voice control and both form buttons, and the receiver
            // tells them apart by v's id. getAdapterPosition is read at tap time, so it follows
            // rows that have moved; it can be NO_POSITION (-1) while the row is being removed.
            View.OnClickListener rowClick = v -> {
                if (itemClickListener != null) {
                    itemClickListener.onMsgClick(v, getAdapterPosition(), iconView);
                }
            };
            voiceView.setOnClickListener(rowClick);
            itemView.findViewById(R.id.tv_cheng_signa).setOnClickListener(rowClick);
            itemView.findViewById(R.id.tv_cheng_an).setOnClickListener(rowClick);
        }

        /** Plays the row as a tap on its voice control does. */
        public void startVoicePlay() {
            // Goes through the same rowClick path, so it does nothing when no item listener is
            // set.
            voiceView.performClick();
        }
    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_speech_msg, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Msg msg = msgList.get(position);
        // Any type other than 1, not just 0, is drawn as a reply on the left.
        boolean question = msg.getType() == 1;
        ((LinearLayout) holder.itemView).setGravity(question ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(question ? R.color.bubble_question : R.color.bubble_answer);
        // showMessage is used when it is non-empty; null or an empty string falls back to message.
        holder.msgView.setText(TextUtils.isEmpty(msg.getShowMessage()) ? msg.getMessage() : msg.getShowMessage());

        // Rows are recycled, so old links are cleared before each bind; without this a reused row
        // would still show the previous message's files.
        holder.fileList.removeAllViews();
        // A null file list shows no links, and so does an empty one.
        if (msg.getAnswer_file_path() != null) {
            for (AnswerFileModel file : msg.getAnswer_file_path()) {
                TextView fileView = new TextView(context);
                fileView.setText(file.getName());
                fileView.setTextColor(Color.BLUE);
                // The lambda captures this loop's file, so each link reports its own URL.
                fileView.setOnClickListener(v -> {
                    if (fileClickListener != null) {
                        fileClickListener.onFileClick(file.getUrl());
                    }
                });
                holder.fileList.addView(fileView);
            }
        }

        // form stays null for questions, for any mode other than 0, and for replies without a
        // model, and in each case the section is hidden.
        ReceiveModel form = mode == 0 && !question ? msg.getGetModel() : null;
        holder.formLayout.setVisibility(form == null ? View.GONE : View.VISIBLE);
        // Photos are cleared on every bind, including rows whose section is hidden, so no tiles
        // carry over from a recycled row.
        holder.photoList.removeAllViews();
        if (form != null && !TextUtils.isEmpty(form.getImmunizationFilePhoto())) {
            // Example: "a.jpg,,b.jpg" splits into three parts, and the empty middle part is
            // skipped, giving two tiles. A trailing comma adds nothing, because split drops
            // trailing empty strings.
            for (String url : form.getImmunizationFilePhoto().split(",")) {
                if (!TextUtils.isEmpty(url)) {
                    holder.photoList.addView(photoView(url, position));
                }
            }
        }
    }

    /** A photo, fetched from the file server into the cache, and its delete button. */
    private View photoView(String url, int position) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        // 72 dp converted to pixels: at density 2.0 this gives a 144 px square.
        int size = (int) (72 * context.getResources().getDisplayMetrics().density);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        item.addView(image, new LinearLayout.LayoutParams(size, size));
        // The image is saved in the cache under the name CommonUtils.getFileName returns for the
        // URL. On success the file is decoded into the tile; on failure the tile stays blank.
        FileTransfer.transfer(false, url, new File(context.getCacheDir(), CommonUtils.getFileName(url)).getPath(), new ResultCallback() {
            @Override
            public void onSuccess(String path) {
                image.setImageBitmap(BitmapFactory.decodeFile(path));
            }

            @Override
            public void onFailure(String error) {
            }
        });
        TextView delete = new TextView(context);
        delete.setText("删除");
        delete.setTextColor(context.getColor(R.color.red_pressed));
        delete.setOnClickListener(v -> {
            if (picDeleteListener != null) {
                // position is the one bound with this row, not read at tap time as rowClick does.
                picDeleteListener.onPicDelete(url, position);
            }
        });
        item.addView(delete);
        return item;
    }
}
