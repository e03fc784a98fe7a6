package com.fendedex.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendedex.sdk.r.R;

/**
 * Dialog with a title, a right_text slot at the top right, a message or content view, and up to
 * two buttons that stay hidden until set.
 */
class AlertDialogBuilder extends Dialog {

    /**
     * Each call to setContentView(View) adds one more view to content_layout; nothing already
     * there is removed.
     */
    public AlertDialogBuilder(Context context) {
        super(context, R.style.dialogTheme);
        // The setters below find their views in this layout, so it must be set before any of them
        // runs.
        super.setContentView(R.layout.fendedex_alert_dialog);
    }

    /**
     * Sets the text view in the layout, not the window title.
     */
    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.fendedex_title_text)).setText(titleId);
    }

    public void setMessage(int messageId) {
        ((TextView) findViewById(R.id.message_text)).setText(messageId);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setButton(R.id.positive_btn, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setButton(R.id.negative_btn, textId, listener);
    }

    /**
     * Shows the button; a click dismisses the dialog first, then calls the listener, so the
     * listener may show the dialog again.
     */
    private void setButton(int id, int textId, final View.OnClickListener listener) {
        // listener must not be null, or the click throws after the dialog is dismissed.
        Button button = (Button) findViewById(id);
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        });
    }

    /**
     * Puts the view into content_layout; the title and right_text stay.
     */
    @Override
    public void setContentView(View view) {
        ((FrameLayout) findViewById(R.id.content_layout)).addView(view);
    }
}
