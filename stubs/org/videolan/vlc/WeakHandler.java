package org.videolan.vlc;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Stand-in for VLC's old Java API: a Handler that holds its owner weakly, so that queued messages
 * do not keep it alive; getOwner is null once the owner is gone.
 */
public abstract class WeakHandler<T> extends Handler {
	private final WeakReference<T> owner;

	public WeakHandler(T owner) {
		this.owner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return owner.get();
	}
}
