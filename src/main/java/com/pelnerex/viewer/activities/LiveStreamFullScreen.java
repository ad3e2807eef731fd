/*
 * Dialog that holds an MJPEG view and its stream: streamView stores both in fields, sets the
 * stream as the view's source, and returns the same stream object it was given.
 */
package com.pelnerex.viewer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.MjpegView;

public class LiveStreamFullScreen extends Dialog {
    MjpegView MjpegView;
    private MjpegInputStream mIn = null;

    public LiveStreamFullScreen(Context context) {
        super(context);
    }

    protected LiveStreamFullScreen(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public LiveStreamFullScreen(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The view is switched to pMjpegIn at once; a null stream is passed on as it stands.
     */
    public MjpegInputStream streamView(MjpegView pView, MjpegInputStream pMjpegIn) {
        this.mIn = pMjpegIn;
        this.MjpegView = pView;
        pView.setSource(mIn);
        return pMjpegIn;
    }

}
