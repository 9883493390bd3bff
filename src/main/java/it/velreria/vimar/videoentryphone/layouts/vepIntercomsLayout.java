/*
 * Shows the configured intercoms as a grid of buttons and starts an intercom call when one is
 * pressed. The constructor inflates the grid into this layout, loads the items of type INTERCOM,
 * binds them through CustomAdapter and checks the activity's intercom icon. destroy unchecks that
 * icon again. Each cell's button passes its position to performIntercomCall, which reads the same
 * list and sends the call through the native interface.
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

import it.velreria.vimar.doorentry.natives.VimarApiDoorEntry;
import it.velreria.vimar.lib.beans.ConfigurableItemDTO;
import it.velreria.vimar.lib.model.ContentDataWrapper;
import it.velreria.vimar.lib.model.VimarCommonUtils;
import it.velreria.vimar.videoentryphone.R;
import it.velreria.vimar.videoentryphone.VideoEntryphoneApplication;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

import java.util.ArrayList;

public class vepIntercomsLayout extends SwitchableLayout {
	private static final String TAG = vepIntercomsLayout.class.getSimpleName();

    private LayoutInflater inflater;
    private ContentDataWrapper wrapper;
    private ArrayList<ConfigurableItemDTO> intercoms;
    /**
     * Static, so all instances share it, and each constructor overwrites it with the application's
     * current native interface.
     */
    private static VimarApiDoorEntry nativeInterface = null;
    private Context ctx;

    private LinearLayout frame;

	public vepIntercomsLayout(Context context) {
		super(context);
        ctx = context;

        this.wrapper = new ContentDataWrapper(context);
        this.nativeInterface = VideoEntryphoneApplication.getNativeInterface();
        inflater = (LayoutInflater)(context.getSystemService (Context.LAYOUT_INFLATER_SERVICE));

		frame = (LinearLayout)inflater.inflate(R.layout.vep_grid_layout, this);

		// A failed lookup is swallowed and leaves intercoms null, so the grid gets no adapter and
		// shows nothing.
		try {
			intercoms = wrapper.getConfigurableItemByType("INTERCOM");
		} catch (Exception e) {

		}

		GridView gridView = (GridView) frame.findViewById(R.id.gridview);

        // An empty list is treated like null, and no adapter is set.
        if(intercoms != null && intercoms.size() > 0) {
        	CustomAdapter adapter = new CustomAdapter(context, intercoms);
            gridView.setAdapter(adapter);
        }

        // Needs the activity instance to exist already; a null instance throws out of the
        // constructor.
        VimarVideoEntryphoneActivity.getInstance().intercomIcon.setChecked(true);
	}



    public void performIntercomCall(int pos) {
    	// pos indexes the same list the adapter was built from, so the grid position and the item
    	// stay aligned.
    	ConfigurableItemDTO choosenOne = intercoms.get(pos);

        try {
            // Parsing comes first, so a non-numeric value throws before any activity state
            // changes, and the catch leaves everything as it was.
            int intercomNumber = Integer.parseInt(choosenOne.getValue());
            VimarVideoEntryphoneActivity.getInstance().setActiveLayout(false);
            VimarVideoEntryphoneActivity.getInstance().disableMusicVolume();
            VimarVideoEntryphoneActivity.getInstance().talkButton.setChecked(true);
            VimarVideoEntryphoneActivity.getInstance().intercomCalled = true;

            // A value of 0 sends a command through setVcCmd. Any other value is cast to byte for
            // setIntCall, which keeps only its low 8 bits, so 3 stays 3 while 300 becomes 44.
            if (intercomNumber == 0) {
                nativeInterface.setVcCmd(5, 0, (byte)-2);
            } else {
                nativeInterface.setIntCall((byte)intercomNumber);
            }
        } catch(Exception e) {

        }
	}



	@Override
	public void destroy() {
		VimarVideoEntryphoneActivity.getInstance().intercomIcon.setChecked(false);
	}


	@Override
	public void saveChanges() {
	}

	@Override
	public String getName() {
		return "INTERCOMS Layout";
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
			// Reuses a recycled cell when the grid supplies one and inflates a new one otherwise.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.grid_element, null);
			}

			TextView name = (TextView)v.findViewById(R.id.item_descr);
			name.setText(""+items.get(position).getDescription());

			ImageButton imgBtn = (ImageButton) v.findViewById(R.id.item_button);

			// A named image is looked up by name, and when the lookup returns 0 or less the button
			// keeps the drawable it already had. Items with no image name get the intercom icon.
			if(items.get(position).getImage_name() != null && items.get(position).getImage_name().length() > 0) {
				int id = VimarCommonUtils.getImageId(ctx, items.get(position).getImage_name());

				if(id > 0) {
					imgBtn.setImageDrawable(getResources().getDrawable(id));
				}
			} else {
				imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_intercom));
			}

			imgBtn.setBackgroundResource(R.drawable.button_bg_185x60);
			// The listener captures this cell's position, so a press calls performIntercomCall for
			// the item shown here.
			imgBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					performIntercomCall(position);
				}
			});
			return v;
		}
	}
}
