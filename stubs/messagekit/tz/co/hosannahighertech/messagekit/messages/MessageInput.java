/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.messages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The message box: an attachment button, the text field and a send button. It reports a
 * submitted text, a tap on attachments, and typing started and, 1.5 s after the last change,
 * stopped.
 */
public class MessageInput extends LinearLayout implements TextWatcher {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }

    public static final long TYPING_TIMEOUT_MS = 1500;

    private final EditText messageInput;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean typing = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTyping = new Runnable() {
        @Override
        public void run() {
            typing = false;
            if (typingListener != null) typingListener.onStopTyping();
        }
    };

    /**
     * Only LinearLayout sees attrs here, so no input style attribute is read and the buttons
     * always show with fixed texts. The library styles the box from these attributes, including
     * whether the attachment button shows.
     */
    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Button attach = new Button(context);
        attach.setText("+");
        attach.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentsListener != null) attachmentsListener.onAddAttachments();
            }
        });
        addView(attach, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageInput = new EditText(context);
        messageInput.addTextChangedListener(this);
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence text = messageInput.getText();
                if (text.toString().trim().length() > 0 && inputListener != null && inputListener.onSubmit(text))
                    messageInput.setText("");
            }
        });
        addView(send, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        attachmentsListener = listener;
    }

    public void setTypingListener(TypingListener listener) {
        typingListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() == 0) return;
        if (!typing) {
            typing = true;
            if (typingListener != null) typingListener.onStartTyping();
        }
        handler.removeCallbacks(stopTyping);
        handler.postDelayed(stopTyping, TYPING_TIMEOUT_MS);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
