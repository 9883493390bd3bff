package it.velreria.vimar.lib.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import it.velreria.vimar.lib.model.ContentDataWrapper;

/**
 * Stand-in for the panel library's base Activity of its screens. It loads the current user and
 * binds to the panel's service (the panel's, not rebuilt here), handing it a Messenger whose
 * messages (2: user changed, 3: status flags changed, 5: clock tick) reach manageMessage on the
 * main thread. Where no service answers the bind, nothing else happens.
 */
public abstract class Binding extends Activity {
	private static final String TAG = Binding.class.getSimpleName();
	private static final String ACTION_PANEL_SERVICE = "it.velreria.vimar.action.PANEL_SERVICE";
	private static final String PANEL_PACKAGE = "it.velreria.vimar.lib";
	private static final int MSG_REGISTER_CLIENT = 1;

	protected ContentDataWrapper wrapper;
	protected String currentUser;
	protected String currentUser_policies;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			manageMessage(msg);
		}
	});

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service == null) {
				return;
			}
			Message register = Message.obtain(null, MSG_REGISTER_CLIENT);
			register.replyTo = messenger;
			try {
				new Messenger(service).send(register);
			} catch (RemoteException e) {
				Log.w(TAG, "panel service gone", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private boolean bound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wrapper = new ContentDataWrapper(this);
		currentUser = wrapper.getCurrentUser();
		currentUser_policies = wrapper.getPermissionOfUserAsString(currentUser, 0, "|");
		try {
			bound = bindService(new Intent(ACTION_PANEL_SERVICE).setPackage(PANEL_PACKAGE), connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.w(TAG, "no panel service", e);
		}
	}

	@Override
	protected void onDestroy() {
		if (bound) {
			unbindService(connection);
		}
		super.onDestroy();
	}

	public abstract void manageMessage(Message msg);
}
