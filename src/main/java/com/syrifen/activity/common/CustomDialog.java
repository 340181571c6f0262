/*
 * Configurable dialog that inflates a caller-supplied layout and fills in whichever title,
 * message, image-code input, confirm and cancel buttons that layout provides. Callers set the
 * title, message, button texts and listeners before the dialog is first shown, since onCreate
 * reads those fields when it builds the views. When the layout has a code image, the dialog
 * fetches an image on a background thread, keyed by the current time, and fetches a new one on
 * each tap. On confirm, the typed code and that time key are attached to the clicked view as a tag
 * map for the positive listener.
 */
package com.syrifen.activity.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrifen.account.AccountAdapter;
import com.syrifen.AppContext;
import com.syrifen.jilintong.R;

import java.util.HashMap;
import java.util.Map;

public class CustomDialog extends Dialog {

    private String message, positiveMessage, mNegativeMessage;

    private EditText mCodeEditText;

    /**
     * Millisecond timestamp of the latest image request. It is sent back as the timestamp
     * parameter so the typed code can be matched to the image it was read from.
     */
    private long mAuthImageCode;

    private View.OnClickListener onClickListener;

    private View.OnClickListener mNegativeonClickListener;

    /**
     * Last text read from the code box. It is kept across clicks, not reset.
     */
    private String mRetMessage;

    private AccountAdapter mAccountAdapter;

    private String mTitle;

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Kept so onCreate can show the title in the layout's own title view; the cast requires
        // the title to be a String.
        mTitle = (String) title;
    }

    Context context;

    /**
     * Layout resource inflated in onCreate. The one-argument constructor leaves it at 0, so a
     * usable layout comes only through the other two constructors.
     */
    int layoutRes;// 布局文件

    public CustomDialog(Context context) {
        super(context);
        this.context = context;
    }

    public CustomDialog(Context context, int layoutRes) {
        super(context);
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public CustomDialog(Context context, int theme, int resLayout) {
        super(context, theme);
        this.context = context;
        this.layoutRes = resLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutRes);
        // 必须在setContentView后面调用
        mCodeEditText = findViewById(R.id.code);

        final ImageView mCodeImageView = findViewById(R.id.code_image_view);
        if(mCodeImageView != null) {
            mCodeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    loadImage((ImageView)v);
                }
            });
            // Fetches the first image as soon as the dialog is created. Each tap on the image
            // starts a new fetch with a fresh timestamp.
            loadImage(mCodeImageView);
        }
        // 可能是提示dialog
        TextView messageTextView = findViewById(R.id.title);
        if (messageTextView != null) {
            // A null title hides the title view entirely rather than showing blank text.
            if (mTitle != null) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(mTitle);
            } else {
                messageTextView.setVisibility(View.GONE);
            }
        }
        // 正常dialog
        messageTextView = findViewById(R.id.message);
        if (messageTextView != null) {
            messageTextView.setText(message);
        }
        Button button = findViewById(R.id.post_button);
        if (button != null) {
            button.setText(positiveMessage);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mCodeEditText != null) {
                        mRetMessage = mCodeEditText.getText().toString();
                    }
                    if (onClickListener != null) {
                        // The tag map is set only when a code was typed. With no code box or an
                        // empty entry, the listener receives the view with whatever tag it already
                        // had.
                        if (!TextUtils.isEmpty(mRetMessage)) {
                            final Map<String, String> requestParams = new HashMap<String, String>();
                            requestParams.put("timestamp", String.valueOf(mAuthImageCode));
                            requestParams.put("image_code", mRetMessage);
                            v.setTag(requestParams);
                        }
                        onClickListener.onClick(v);
                    }
                    // Dismisses after the listener returns, and also when no listener was set.
                    dismiss();
                }
            });
        }
        button = findViewById(R.id.cancel_button);
        if (button != null) {
            // No negative text means no cancel button: the button is hidden and gets no listener.
            if (mNegativeMessage != null) {
                button.setText(mNegativeMessage);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (mNegativeonClickListener != null) {
                            mNegativeonClickListener.onClick(v);
                        }
                        dismiss();
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    private void loadImage(final ImageView imageView) {
        // The timestamp is set on the UI thread before the task starts, so the image request and a
        // later confirm use the same key unless another tap replaces it.
        mAuthImageCode = System.currentTimeMillis();
        new AsyncTask<String, Integer, Boolean>() {
            Bitmap bitmap;

            @Override
            protected Boolean doInBackground(String... params) {
                mAccountAdapter = AppContext.getInstance().getAccountProvider();
                // Runs off the UI thread; a null bitmap returns false, so the image view keeps its
                // previous picture.
                bitmap = mAccountAdapter.loadAuthImage(String.valueOf(mAuthImageCode));

                return bitmap != null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveMessage = text;
        this.onClickListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        this.mNegativeMessage = text;
        this.mNegativeonClickListener = listener;
    }
}
