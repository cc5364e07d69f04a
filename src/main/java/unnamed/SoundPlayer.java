/*
 * Switches between media players on one worker thread started by the constructor. queuePlayer
 * stores the next player under lock and wakes the thread, which stops the current player and
 * starts the new one. release sets stopped and queues null, so the waiting thread wakes, leaves
 * its loop and stops the last player.
 */
package unnamed;

import javax.microedition.media.Player;

// Swaps and starts players on a background thread.
public final class SoundPlayer implements Runnable {
	private boolean stopped = false;
	private Player current = null;   // currently playing player
	private Player pending = null;  // the player waiting to be switched in
	private Object lock = new Object();

	public SoundPlayer(Player initial) {
	    pending = initial;
	    try {
	        new Thread(this).start();
	    } catch (Exception ex) {
	        // ignored
	    }
	}

	public final void queuePlayer(Player next) {
	    synchronized (lock) {
	        pending = next;
	        lock.notify();
	    }
	}

	public final synchronized void stopPlaying() {
	    if (isPlaying()) {
	        try {
	            current.stop();
	            wait(50L);
	        } catch (Exception ex) {
	        }
	    }
	}

	public final void release() {
	    stopped = true;
	    queuePlayer(null);
	}

	public final boolean isPlaying() {
	    boolean result = false;
	    if (current != null) {
	        result = (current.getState() == Player.STARTED);
	    }
	    return result;
	}

	public final void run() {
	    while (!stopped) {
	        synchronized (lock) {
	            // Checking pending before the first wait starts the constructor's player without
	            // needing a notify.
	            if (pending != null) {
	                stopPlaying();
	                current = pending;
	                pending = null;
	                try {
	                    current.start();
	                } catch (Exception ex) {
	                    // ignore
	                }
	            }
	            try {
	                lock.wait();
	            } catch (InterruptedException ex) {
	                // ignore
	            }
	        }
	    }
	    stopPlaying();
	    current = null;
	    pending = null;
	}
}
