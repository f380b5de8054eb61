/*
 * Plays sound resources one after another. play creates a MediaPlayer and queues it. playNext
 * starts the head of the queue only when nothing is playing. When a player finishes or fails, its
 * listener releases it, clears the playing flag and calls playNext for the next sound. The queue
 * and flag are read and written under lock, while playNext itself is synchronized on the instance.
 */
package com.torsano.accesscontrol.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.LinkedList;
import java.util.List;

public class SoundQueue {

    private List<MediaPlayer> pendingPlayers = new LinkedList<MediaPlayer>();
    /**
     * Guards pendingPlayers and the playing flag; it is a separate monitor from the one playNext
     * holds.
     */
    private Object         lock    = new Object();
    private boolean        playing = false;
    private Context        context;

    public SoundQueue(Context context) {
        this.context = context;

    }

    private synchronized void playNext() {
        // Callers take turns here, so the playing flag stops a second player from starting while
        // one is running.
        if (!isPlaying()) {
            setPlaying(true);
            final MediaPlayer mediaPlayer = dequeue();
            // An empty queue resets the flag, so the next enqueue can start playback.
            if (mediaPlayer == null) {
                setPlaying(false);
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.reset();
                }
                mediaPlayer.start();
                // The listener chains playback: releasing the finished player and clearing the
                // flag lets the recursive playNext start the next queued sound.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.release();
                        setPlaying(false);
                        playNext();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mediaPlayer.release();
                        setPlaying(false);
                        playNext();
                        return false;
                    }
                });
            }
        }
    }

    private void enqueue(MediaPlayer mediaPlayer) {
        synchronized (this.lock) {
            this.pendingPlayers.add(mediaPlayer);
        }
        this.playNext();
    }

    private void setPlaying(boolean playing) {
        synchronized (this.lock) {
            this.playing = playing;
        }
    }

    private boolean isPlaying() {
        synchronized (this.lock) {
            return this.playing;
        }
    }

    private MediaPlayer dequeue() {
        synchronized (this.lock) {
            MediaPlayer mediaPlayer = null;
            if (this.pendingPlayers.size() > 0) {
                mediaPlayer = this.pendingPlayers.remove(0);
            }
            return mediaPlayer;
        }
    }

    public void play(int soundId) {
        // MediaPlayer.create returns a player that is already prepared, so playNext can start it
        // without a separate prepare step.
        MediaPlayer mediaPlayer = MediaPlayer.create(this.context, soundId);

        enqueue(mediaPlayer);
    }
}
