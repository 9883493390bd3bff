/*
 * Fills a list of missed-call recordings. Each row shows the call info, an LED toggle that is
 * checked while the call is unviewed, and play/stop and delete buttons. getView binds one
 * SingleElement listener to all three controls of a row. Playback goes through the shared
 * vepVideoPlayerLayout, which holds the playing call id and, in its tag, the button of the row
 * that last started. Viewed and delete changes are saved through the application's
 * ContentDataWrapper.updateMissedCall.
 */
package it.velreria.vimar.videoentryphone.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.velreria.vimar.lib.beans.MissedCallDTO;
import it.velreria.vimar.lib.model.VimarCommonUtils;
import it.velreria.vimar.lib.model.WSCallThread;
import it.velreria.vimar.videoentryphone.R;
import it.velreria.vimar.videoentryphone.VideoEntryphoneApplication;
import it.velreria.vimar.videoentryphone.layouts.vepVideoPlayerLayout;

import java.util.ArrayList;

public class MissedCallRowAdapter extends ArrayAdapter<MissedCallDTO> {

	/**
	 * The list passed to the superclass; a delete removes entries from it in place.
	 */
	private ArrayList<MissedCallDTO> items;
	/**
	 * May be null; getView and the delete branch check for null, and the play/stop branch does
	 * not.
	 */
	private vepVideoPlayerLayout playerLayout;
	
	public MissedCallRowAdapter(Context context, int textViewResourceId, ArrayList<MissedCallDTO> items, vepVideoPlayerLayout videoplayerLayout) {
	     super(context, textViewResourceId, items);
	     this.items = items;
	     this.playerLayout = videoplayerLayout;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return items!=null ? items.size() : 0;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after a row is deleted.
		return position;
	}
	
	@Override
	public MissedCallDTO getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		RelativeLayout callContainer;
		ToggleButton notificationLed;
		ImageButton play_pause;
		ImageButton delete;

		// A recycled row is reused as is; a new one is inflated only when none is given.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.missed_call_row, null);

		}
		
		TextView tv = (TextView)v.findViewById(R.id.call_info);
		// Every field is set again on each call because a recycled view still shows another call's
		// data.
		tv.setText(items.get(position).getInfo());
		
		notificationLed = (ToggleButton)v.findViewById(R.id.call_notification_led);
		notificationLed.setTag(position);
		
		// Viewed 0 lights the LED; any other value turns it off.
		if(items.get(position).getViewed() == 0) { //not viewed
			notificationLed.setChecked(true);
		} else {
			notificationLed.setChecked(false);
		}
		
		callContainer = (RelativeLayout)v.findViewById(R.id.call_container);
		play_pause = (ImageButton)v.findViewById(R.id.call_play_pause_button);
		delete = (ImageButton)v.findViewById(R.id.call_delete_button);

		// A recycled row shows stop only while its own call is the one playing.
		boolean playing = playerLayout != null && playerLayout.isPlaying() && playerLayout.getVideoId() == items.get(position).getId();
		play_pause.setImageDrawable(getContext().getResources().getDrawable(playing ? R.drawable.icon_stop : R.drawable.icon_play));
		
		// A new listener on each bind replaces the old one, so a recycled view acts on its current
		// position and item.
		SingleElement element = new SingleElement(position, callContainer, notificationLed, 
				play_pause, delete, items.get(position));
		
		callContainer.setOnClickListener(element);
		play_pause.setOnClickListener(element);
		delete.setOnClickListener(element);
		
		return v;
		
	}
		
	class SingleElement implements View.OnClickListener {
		
		int position;
		ToggleButton notificationLed;
		RelativeLayout callContainer;
		ImageButton play_pause;
		ImageButton delete;
		MissedCallDTO item;
		
		public SingleElement(int position, RelativeLayout callContainer, 
				ToggleButton notificationLed, ImageButton play_pause, 
				ImageButton delete, MissedCallDTO item) {
			
			this.position = position;
			this.callContainer = callContainer;
			this.notificationLed = notificationLed;
			this.play_pause = play_pause;
			this.delete = delete;
			this.item = item;
		}
		
		@Override
		public void onClick(View v) {
			// A delete tap is ignored while anything is playing.
			if(v == delete) {
				if((MissedCallRowAdapter.this.playerLayout == null) || (!MissedCallRowAdapter.this.playerLayout.isPlaying())) {
					//update the flag delete_flag and set the flag viewed for account 
					item.setDeleteFlag(1);
					item.setViewed(1);
					/*
					 * first update the flag and then delete the video file
					 */
					VideoEntryphoneApplication.getContentWrapper().updateMissedCall(item);
					VimarCommonUtils.deleteExtenalFile(item.getFileName());
					
					// The web-service thread gets the code 2 and the file name, and runs apart
					// from the UI thread.
					new WSCallThread(getContext(), 2, item.getFileName()).start();
					// The position was captured at bind time; notifyDataSetChanged rebinds the
					// rows, so after deleting position 1 of 3 the former position 2 becomes 1.
					MissedCallRowAdapter.this.items.remove(position);
					MissedCallRowAdapter.this.notifyDataSetChanged();
				}
			} else if(v == play_pause) {
				// A stop happens only when this row's call is the one playing; a tap while another
				// call plays hits neither branch and does nothing.
				if((MissedCallRowAdapter.this.playerLayout.isPlaying()) && (MissedCallRowAdapter.this.playerLayout.getVideoId() == item.getId())) {
					MissedCallRowAdapter.this.playerLayout.stop();
					play_pause.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_play));
				} else if (!MissedCallRowAdapter.this.playerLayout.isPlaying()) {

					// Resets the button of the row that started the last playback.
					if(MissedCallRowAdapter.this.playerLayout.getTag() != null) {
						((ImageButton)MissedCallRowAdapter.this.playerLayout.getTag()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_play));
					}
					
					// The first playback of an unviewed call marks it viewed and saves it.
					if((notificationLed.isChecked())) {
						notificationLed.setChecked(false);
						item.setViewed(1);
						VideoEntryphoneApplication.getContentWrapper().updateMissedCall(item);
					}
					play_pause.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_stop));
					MissedCallRowAdapter.this.playerLayout.init(item.getFileName(), item.getId());
					MissedCallRowAdapter.this.playerLayout.setTag(play_pause);
					// On completion the icon is reset, playback is stopped and the rows are
					// rebound.
					MissedCallRowAdapter.this.playerLayout.getVideoView().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							play_pause.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_play));
							MissedCallRowAdapter.this.playerLayout.stop();
							MissedCallRowAdapter.this.notifyDataSetChanged();
						}
					});
					MissedCallRowAdapter.this.playerLayout.start();
				}
				
			} else if (v == callContainer) {
				// Tapping the row body flips the viewed state.
				toggleLed();
				MissedCallRowAdapter.this.notifyDataSetChanged();
			}
		}
		
		/**
		 * Checked goes with viewed 0 and unchecked with viewed 1, and every change is saved
		 * straight away.
		 */
		public void toggleLed() {
			
			if(!(notificationLed.isChecked())) {
				notificationLed.setChecked(true);
				item.setViewed(0);
			} else {
				notificationLed.setChecked(false);
				item.setViewed(1);
			}
			VideoEntryphoneApplication.getContentWrapper().updateMissedCall(item);

		}
	}
}
