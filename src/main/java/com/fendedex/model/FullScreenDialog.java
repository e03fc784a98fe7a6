/*
 * Dialog styled dialogFull and bound to its activity; neither the back key nor an outside touch
 * dismisses it.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.Dialog;

import com.fendedex.sdk.r.R;

class FullScreenDialog extends Dialog {

    public FullScreenDialog(Activity activity) {
        super(activity, R.style.dialogFull);

        this.setOwnerActivity(activity);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

    }

}
