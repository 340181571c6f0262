/*
 * Dialog that collects a six-character code through six text views and hands it to the positive
 * listener. Every view uses this dialog as its text and focus listener. Focus changes record the
 * active box, a non-empty edit moves focus to the next box, and an edit in the last box triggers
 * the confirm button. Confirm joins the six boxes in order. If any box is empty, it focuses that
 * box and the dialog stays open; otherwise it stores the code, sets it as the clicked view's tag,
 * calls the listener and dismisses.
 */
package com.syrifen.activity.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrifen.jilintong.R;

public class PasswordDialog extends Dialog implements TextWatcher, View.OnFocusChangeListener {

    private CharSequence mTitle;

    private String message, positiveMessage, mNegativeMessage;

    /**
     * Input boxes in entry order. The index order decides both how focus advances and the order in
     * which the characters are joined.
     */
    private TextView[] mTextView = new TextView[6];

    private View.OnClickListener onClickListener;

    private View.OnClickListener mNegativeonClickListener;

    /**
     * Holds the joined code after a successful confirm. setPassword can set it earlier, but
     * getPassword overwrites it on a complete entry.
     */
    private String mPassword;

    Context context;

    private Button mPostButton;

    int layoutRes;// 布局文件

    public PasswordDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PasswordDialog(Context context, int layoutRes) {
        super(context);
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public PasswordDialog(Context context, int theme, int resLayout) {
        super(context, theme);
        this.context = context;
        this.layoutRes = resLayout;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain title, message and text1 through text6, because these lookups
        // are used without null checks, unlike the two buttons.
        setContentView(layoutRes);
        // 标题
        TextView messageTextView = findViewById(R.id.title);
        messageTextView.setText(mTitle);

        messageTextView = findViewById(R.id.message);
        messageTextView.setText(message);

        mTextView[0] = findViewById(R.id.text1);
        mTextView[1] = findViewById(R.id.text2);
        mTextView[2] = findViewById(R.id.text3);
        mTextView[3] = findViewById(R.id.text4);
        mTextView[4] = findViewById(R.id.text5);
        mTextView[5] = findViewById(R.id.text6);

        // 为每个textview增加输入监听
        for (int i=0; i<mTextView.length; i++) {
            mTextView[i].addTextChangedListener(this);
            mTextView[i].setOnFocusChangeListener(this);
        }
        mPostButton = findViewById(R.id.post_button);
        if (mPostButton != null) {
            mPostButton.setText(positiveMessage);
            mPostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // An incomplete code keeps the dialog open; getPassword has already moved
                    // focus to the first empty box.
                    if (getPassword()) {
                        v.setTag(mPassword);
                        if (onClickListener != null) {
                            onClickListener.onClick(v);
                        }
                        dismiss();
                    }
                }
            });
        }
        Button button = findViewById(R.id.cancel_button);
        if (button != null) {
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

    public void setPassword(String password) {
        this.mPassword = password;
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Deleting a character leaves the length at 0 and does not move focus back.
        if (s.length() > 0) {
            requestFocusNextView();
        }
    }

    /**
     * Last box that gained focus. requestFocusNextView searches the array for it, so an edit in a
     * box that never took focus moves nothing.
     */
    private View onFocusView;

    private void requestFocusNextView() {
        for(int i=0; i<mTextView.length; i++) {
            if (mTextView[i] == onFocusView) {
                if (i<mTextView.length-1) {
                    // Boxes advance one by one: typing in box 3 (index 2) focuses box 4 (index 3),
                    // while typing in box 6 (index 5) goes to the else branch and submits.
                    mTextView[i+1].requestFocus();
                } else {
                    if (mPostButton != null) {
                        // callOnClick runs the same check as a tap, so an empty box earlier in the
                        // row takes focus instead of the dialog submitting.
                        mPostButton.callOnClick();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
            // Losing focus does not clear the record; only the next box to gain focus replaces it.
            onFocusView = v;
        }
    }

    private boolean getPassword() {
        StringBuilder pwd = new StringBuilder();
        for(int i=0; i<mTextView.length; i++) {
            // Each box's whole text is appended, so a box holding more than one character adds all
            // of them to the code.
            if (!TextUtils.isEmpty(mTextView[i].getText())) {
                pwd.append(mTextView[i].getText());
            } else {
                mTextView[i].requestFocus();
                return false;
            }
        }
        mPassword = pwd.toString();
        return true;
    }

    public String getMessage() {
        return message;
    }
}
