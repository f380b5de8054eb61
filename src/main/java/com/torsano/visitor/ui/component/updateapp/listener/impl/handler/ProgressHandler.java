/*
 * Main-thread Handler that decodes progress messages and forwards them to a
 * ProgressListenerAdapter. Code 1 means progress, 2 means start and 3 means finish. Each message
 * carries a ProgressModel whose bytes, length and done flag become the arguments of the matching
 * abstract dispatch method. The listener is held weakly, so messages that arrive after it has been
 * collected are dropped; any other code falls through to the default Handler behaviour.
 */
package com.torsano.visitor.ui.component.updateapp.listener.impl.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsano.visitor.ui.component.updateapp.listener.impl.ProgressListenerAdapter;
import com.torsano.visitor.ui.component.updateapp.listener.impl.model.ProgressModel;

import java.lang.ref.WeakReference;

public abstract class ProgressHandler extends Handler {

    private final WeakReference<ProgressListenerAdapter> listenerRef;

    public ProgressHandler(ProgressListenerAdapter listener) {
        // Binding to the main looper makes the dispatch methods, and so the adapter's callbacks,
        // run on the UI thread, whatever thread sends the messages.
        super(Looper.getMainLooper());
        listenerRef = new WeakReference<ProgressListenerAdapter>(listener);
    }

    public abstract void dispatchStart(ProgressListenerAdapter listener, long current, long total, boolean done);

    public abstract void dispatchProgress(ProgressListenerAdapter listener, long current, long total, boolean done);

    public abstract void dispatchFinish(ProgressListenerAdapter listener, long current, long total, boolean done);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                ProgressListenerAdapter listener = listenerRef.get();
                if (listener != null) {
                    // The cast relies on every message with codes 1 to 3 carrying a ProgressModel
                    // in obj, as ProgressListenerAdapter sends them.
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    dispatchProgress(listener, progressModel.getCurrentBytes(), progressModel.getContentLength(),
                            progressModel.isDone());
                }
                break;
            }
            case 2: {
                ProgressListenerAdapter listener = listenerRef.get();
                if (listener != null) {
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    dispatchStart(listener, progressModel.getCurrentBytes(), progressModel.getContentLength(),
                            progressModel.isDone());
                }
                break;
            }
            case 3: {
                ProgressListenerAdapter listener = listenerRef.get();
                if (listener != null) {
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    dispatchFinish(listener, progressModel.getCurrentBytes(), progressModel.getContentLength(),
                            progressModel.isDone());
                }
                break;
            }
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
