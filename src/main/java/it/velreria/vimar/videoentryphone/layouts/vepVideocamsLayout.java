/*
 * Shows the configured video cameras as a grid of buttons and asks the activity to activate a
 * camera when its button is pressed. The constructor loads the items of type VIDEOCAM. Unless the
 * activity is in IP camera mode, it keeps only items with a non-null targa, then binds the list
 * through CustomAdapter. destroy unchecks the activity's camera list icon.
 */
package it.velreria.vimar.videoentryphone.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.velreria.vimar.lib.beans.ConfigurableItemDTO;
import it.velreria.vimar.lib.model.ContentDataWrapper;
import it.velreria.vimar.lib.model.VimarCommonUtils;
import it.velreria.vimar.videoentryphone.R;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

import java.util.ArrayList;

public class vepVideocamsLayout extends SwitchableLayout {
    private LayoutInflater inflater;
    private ContentDataWrapper wrapper;
    private ArrayList<ConfigurableItemDTO> videocams;

    private LinearLayout frame;


	public vepVideocamsLayout(Context context) {
		super(context);

    wrapper = new ContentDataWrapper(context);
    inflater = (LayoutInflater)(context.getSystemService (Context.LAYOUT_INFLATER_SERVICE));

		frame = (LinearLayout)inflater.inflate(R.layout.vep_grid_layout, this);

		// Any exception here is swallowed. A null list from the lookup leaves videocams null and
		// the grid empty, while a failure after the lookup keeps the unfiltered list.
		try {
			videocams = wrapper.getConfigurableItemByType("VIDEOCAM");

      // Example: with three cameras, one of them with a null targa, the grid shows two outside IP
      // camera mode and all three in IP camera mode.
      if(!VimarVideoEntryphoneActivity.getInstance().isIpCameraMode() && videocams.size() > 0) {
        ArrayList<ConfigurableItemDTO> tmp_videocams = new ArrayList<ConfigurableItemDTO>();
        for(int i = 0 ; i < videocams.size() ; i++) {
          if(videocams.get(i).getTarga() != null)
            tmp_videocams.add(videocams.get(i));
        }
        // The filtered copy replaces the field before the adapter is built, so the click handler's
        // lookup in videocams matches the positions shown.
        videocams = tmp_videocams;
      }
		} catch (Exception e) {

		}

		GridView gridView = (GridView) frame.findViewById(R.id.gridview);

        // Nothing is bound when no camera is left.
        if(videocams != null && videocams.size() > 0) {
        	CustomAdapter adapter = new CustomAdapter(context, videocams);
            gridView.setAdapter(adapter);
        }
	}


	@Override
	public void destroy() {
		VimarVideoEntryphoneActivity.getInstance().cameraListIcon.setChecked(false);
	}


	@Override
	public void saveChanges() {
	}

	@Override
	public String getName() {
		return "VIDEOCAMS Layout";
	}


	public class CustomAdapter extends BaseAdapter {
		private ArrayList<ConfigurableItemDTO> items = new ArrayList<ConfigurableItemDTO>();
		private Context context;

		public CustomAdapter(Context c, ArrayList<ConfigurableItemDTO> list){
			context = c;
			items = list;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.grid_element, null);
			}
			TextView cameraName = (TextView)v.findViewById(R.id.item_descr);
			cameraName.setText(""+items.get(position).getDescription());

			ImageButton cameraImg = (ImageButton) v.findViewById(R.id.item_button);
			// A missing image name falls back to the videocam icon, while a name whose lookup
			// returns 0 or less leaves the button's current drawable in place.
			if(items.get(position).getImage_name() != null && items.get(position).getImage_name().length() > 0) {
				int id = VimarCommonUtils.getImageId(context, items.get(position).getImage_name());
				if(id > 0) {
					cameraImg.setImageDrawable(getResources().getDrawable(id));
				}
			} else {
				cameraImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_videocam));
			}

			cameraImg.setBackgroundResource(R.drawable.button_bg_185x60);
			cameraImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the item's id, not its grid position, to the activity.
					VimarVideoEntryphoneActivity.getInstance().performCameraActivation(videocams.get(position).getId());
				}
			});
			return v;
		}
	}
}
