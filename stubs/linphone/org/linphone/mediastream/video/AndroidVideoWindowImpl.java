package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in for the liblinphone SDK's video window (org.linphone.mediastream.video.AndroidVideoWindowImpl):
 * it tells its listener when the rendering and preview surfaces become ready or go away. It renders
 * nothing (the core stand-in has no media).
 */
public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView renderingView;
    private final SurfaceView previewView;
    private VideoWindowListener listener;
    private final SurfaceCallback renderingCallback = new SurfaceCallback(false);
    private final SurfaceCallback previewCallback = new SurfaceCallback(true);

    private class SurfaceCallback implements SurfaceHolder.Callback {
        private final boolean preview;

        SurfaceCallback(boolean preview) {
            this.preview = preview;
        }

        public void surfaceCreated(SurfaceHolder holder) {
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (listener != null && preview) {
                listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewView);
            } else if (listener != null) {
                listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingView);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (listener != null && preview) {
                listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            } else if (listener != null) {
                listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        }
    }

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface) {
        this(renderingSurface, previewSurface, null);
    }

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
        this.renderingView = renderingSurface;
        this.previewView = previewSurface;
        this.listener = listener;
        renderingSurface.getHolder().addCallback(renderingCallback);
        if (previewSurface != null) {
            previewSurface.getHolder().addCallback(previewCallback);
        }
    }

    public void release() {
        listener = null;
        renderingView.getHolder().removeCallback(renderingCallback);
        if (previewView != null) {
            previewView.getHolder().removeCallback(previewCallback);
        }
    }
}
