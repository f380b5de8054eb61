/*
 * Shows the call's video inside a lazily inflated view and lets the user zoom and pan the remote
 * picture with gestures. show() inflates the stub once, wraps the remote and preview surfaces in
 * an AndroidVideoWindowImpl, and binds or unbinds those surfaces on the Linphone core as they
 * become ready or are destroyed. When the preview surface is ready, a background SnapshotTask
 * keeps taking local snapshots until it gets a non-empty file and passes its path to the
 * registered SnapshotListener. onResume/onPause reattach or detach the video window around the GL
 * surface's own lifecycle, and release() drops the references.
 */
package com.torsano.visitor.ui.component.talk;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;

import com.torsano.linphone.LinphoneManager;
import com.torsano.linphone.LinphoneUtils;
import com.torsano.visitor.R;
import com.torsano.visitor.ui.component.timer.DelayedTask;
import com.torsano.visitor.utils.LogUtils;
import com.torsano.visitor.utils.StorageUtils;

import java.io.File;

import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class TalkVideoController implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    private AndroidVideoWindowImpl videoWindow;
    private SurfaceView remoteSurface;
    private SurfaceView previewSurface;

    private GestureDetector gestureDetector;
    /**
     * 1.0 means unzoomed; a double tap switches between 1.0 and a computed fill factor, and
     * scrolling only pans while this is above 1.0.
     */
    private float zoomLevel = 1.0F;
    /**
     * panX and panY are the normalized zoom centre, kept in [0, 1] with 0.5 as the middle, and are
     * sent to zoomVideo together with zoomLevel.
     */
    private float panX = 0.5F;
    private float panY = 0.5F;

    /**
     * Stays null until the first show() inflates the stub, so a non-null value means the surfaces
     * and video window have been built.
     */
    View rootView;
    ViewStub videoStub;

    private SnapshotListener snapshotListener;
    private TalkbackActivity activity;

    public TalkVideoController(TalkbackActivity talkbackActivity, ViewStub videoStub) {
        this.activity = talkbackActivity;
        this.videoStub = videoStub;
    }

    /**
     * The preview is placed above the remote surface as a media overlay, so the local camera image
     * draws on top of the remote video instead of being hidden behind it.
     */
    private void configureSurfaces(SurfaceView remote, SurfaceView preview) {
        remote.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);// true为在最上面显示
        preview.setZOrderMediaOverlay(true);
    }

    /**
     * Returns to the unzoomed, centred state that onDoubleTap uses as its "not zoomed" marker.
     */
    private void resetZoom() {
        zoomLevel = 1.0F;
        panX = (panY = 0.5F);
    }

    public void show() {
        if (videoStub != null) {
            // Inflation and listener setup run only on the first call; later calls just make the
            // view visible again and reapply the z-order.
            if (rootView == null) {
                rootView = videoStub.inflate();
                remoteSurface = ((SurfaceView) rootView.findViewById(R.id.videoSurface));
                previewSurface = ((SurfaceView) rootView.findViewById(R.id.videoCaptureSurface));
                previewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                // The callbacks give the core the surfaces only once they exist and clear them
                // when they are destroyed, so the core never renders into a dead surface.
                videoWindow = new AndroidVideoWindowImpl(remoteSurface, previewSurface, new AndroidVideoWindowImpl.VideoWindowListener() {
                    public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                        LinphoneManager.getLc().setPreviewWindow(null);
                    }

                    // This runs each time the preview surface becomes ready, and each run starts a
                    // new snapshot thread.
                    public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                        previewSurface = surface;
                        LinphoneManager.getLc().setPreviewWindow(previewSurface);
                        // 后台线程获取本地画面截图
                        new Thread(new SnapshotTask(TalkVideoController.this)).start();
                    }

                    // Unlike the other callbacks this one checks for a null core, since
                    // destruction can happen while the core is shutting down.
                    public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                        LinphoneCore lc = LinphoneManager.getLc();
                        if (lc != null) {
                            lc.setVideoWindow(null);
                        }
                    }

                    public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                        LinphoneManager.getLc().setVideoWindow(vw);
                        remoteSurface = surface;

                    }

                });
                // Each touch first goes to the gesture detector for double tap and scroll
                // handling, then may reveal the call menu.
                remoteSurface.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        // The menu is shown only when the current call state reports code 2, using
                        // whichever of the two call-state types is active.
                        if (activity.getCallState() != null && activity.getCallState().getStateCode() == 2) {
                            if (activity.getCallState() instanceof InCallFragment) {
                                ((InCallFragment) activity.getCallState()).showMenuIfHidden();
                            } else {
                                ((TalkbackCallPresenter) activity.getCallState()).showMenu();
                            }
                        }
                        // Returning true consumes every touch, so the detector gets the whole
                        // gesture sequence.
                        return true;
                    }
                });
                gestureDetector = new GestureDetector(activity, this);
            }
            rootView.setVisibility(View.VISIBLE);
            configureSurfaces(remoteSurface, previewSurface);
        }
    }

    public void setSnapshotListener(SnapshotListener snapshotListener) {
        this.snapshotListener = snapshotListener;
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until show() has created the surfaces; it resumes the GL view, then gives the
     * core the video window again, locking on the window.
     */
    public void onResume() {
        if (remoteSurface != null) {
            if (remoteSurface != null) ((GLSurfaceView) remoteSurface).onResume();
            if (videoWindow != null) {
                synchronized (videoWindow) {
                    LinphoneManager.getLc().setVideoWindow(videoWindow);
                }
            }
            afterResume();
        }
    }

    public void afterResume() {

    }

    public boolean isShowing() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * The order is the reverse of onResume: the core lets go of the window first, then the GL view
     * is paused.
     */
    public void onPause() {
        if(remoteSurface != null){
            if (videoWindow != null) {
                synchronized (videoWindow) {
                    LinphoneManager.getLc().setVideoWindow(null);
                }
            }
            if (remoteSurface != null) ((GLSurfaceView) remoteSurface).onPause();
        }
    }

    /**
     * 退出时调用，释放视频窗口和手势监听
     */
    public void release() {
        // Runs only if show() built the surfaces; it releases the native video window and unhooks
        // the touch and double-tap listeners.
        if(remoteSurface != null){
            activity = null;
            previewSurface = null;
            if (remoteSurface != null) {
                remoteSurface.setOnTouchListener(null);
                remoteSurface = null;
            }
            if (videoWindow != null) {
                videoWindow.release();
                videoWindow = null;
            }
            if (gestureDetector != null) {
                gestureDetector.setOnDoubleTapListener(null);
                gestureDetector = null;
            }
        }

    }

    public boolean onDoubleTap(MotionEvent motionEvent) {
        if (LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCurrentCall())) {
            // Picks the larger of the two ratios against a 4:3 frame, using integer maths for the
            // denominator; for a 1080x720 surface, 720/810≈0.89 and 1080/540=2.0, so the zoom
            // becomes 2.0.
            if (zoomLevel == 1.0F)
                zoomLevel = Math.max((float) remoteSurface.getHeight() / (remoteSurface.getWidth() * 3 / 4), (float) remoteSurface.getWidth() / (remoteSurface.getHeight() * 3 / 4));
            else {
                resetZoom();
            }
            // The same call applies a zoom-in or a reset, because zoomLevel and pan have already
            // been updated.
            LinphoneManager.getLc().getCurrentCall().zoomVideo(zoomLevel, panX, panY);
            return true;
        }
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    public void onShowPress(MotionEvent motionEvent) {
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCurrentCall())) {
            // Scrolling is ignored while unzoomed, so it can pass to other handling.
            if (!(zoomLevel > 1.0F)) return false;

            // Each scroll event moves the centre a fixed 0.01 whatever the distance; the Y test is
            // inverted, so a downward drag (negative distanceY) raises panY.
            if ((distanceX > 0.0F) && (panX < 1.0F)) panX = (float) (panX + 0.01D);
            else if ((distanceX < 0.0F) && (panX > 0.0F)) panX = (float) (panX - 0.01D);

            if ((distanceY < 0.0F) && (panY < 1.0F)) panY = (float) (panY + 0.01D);
            else if ((distanceY > 0.0F) && (panY > 0.0F)) panY = (float) (panY - 0.01D);

            // The 0.01 steps in float can pass the bounds slightly, so both axes are clamped back
            // into [0, 1].
            if (panX > 1.0F) panX = 1.0F;
            if (panX < 0.0F) panX = 0.0F;
            if (panY > 1.0F) panY = 1.0F;
            if (panY < 0.0F) {
                panY = 0.0F;
            }
            LinphoneManager.getLc().getCurrentCall().zoomVideo(zoomLevel, panX, panY);
            return true;
        }
        return false;
    }

    public void onLongPress(MotionEvent motionEvent) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public interface SnapshotListener {
        void onSnapshotTaken(String path);
    }

    /**
     * snapshotPath is read from StorageUtils once, when the task is created, and every attempt
     * writes to that same path.
     */
    class SnapshotTask extends DelayedTask<TalkVideoController> {
        String snapshotPath = StorageUtils.getTalkbackImagePath();

        public SnapshotTask(TalkVideoController t) {
            super(t);
        }

        @Override
        public void onRun() {
            if (isActive()) {
                try {
                    // 反复截取本地画面，直到得到非空的截图文件
                    while (isActive()) {
                        LinphoneCore core = LinphoneManager.getLc();
                        if(core != null && core.getCurrentCall() != null){
                            Thread.sleep(200);
                            core.getCurrentCall().takeLocalSnapshot(snapshotPath);
                            Thread.sleep(200);//wait for saving file
                            File fileName = new File(snapshotPath);
                            LogUtils.debug("fileName = " + fileName.getAbsolutePath() + "; exists = " + fileName.exists() + "; len = " + fileName.length());
                            // A missing or zero-length file means the snapshot is not saved yet,
                            // so the loop tries again.
                            if (fileName == null || !fileName.exists() || fileName.length() <= 0) {
                                continue;
                            } else {
                                LogUtils.debug("fileName 1111= " + fileName.getAbsolutePath() + "; exists = " + fileName.exists() + "; len = " + fileName.length());
                                if (snapshotListener != null) {
                                    LogUtils.debug("fileName 22222= " + fileName.getAbsolutePath() + "; exists = " + fileName.exists() + "; len = " + fileName.length());
                                    // The listener is called on this background thread, not the UI
                                    // thread, and the loop stops after the first good file.
                                    snapshotListener.onSnapshotTaken(snapshotPath);
                                }
                                break;
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
