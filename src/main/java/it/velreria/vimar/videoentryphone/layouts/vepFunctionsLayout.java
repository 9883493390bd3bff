/*
 * Shows the configured additional functions as a grid of image buttons and forwards a tap to the
 * main activity. The list comes from ContentDataWrapper items of type "ADDICTIONAL"; when there
 * are more than four, the first three are dropped. executeFunction turns an item's function code
 * into a call on the activity. "F" followed by a number goes to f with the item's targa, and "AUX"
 * followed by a number goes to aux.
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
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

import java.util.ArrayList;

public class vepFunctionsLayout extends SwitchableLayout {
	
	private static final String TAG = vepFunctionsLayout.class.getSimpleName();
	private VimarApiDoorEntry nativeInterface;
	private ArrayList<ConfigurableItemDTO> functions;
	private LinearLayout frame;
	private ContentDataWrapper wrapper;
	private LayoutInflater inflater;
	private Context ctx;

	public vepFunctionsLayout(Context context) {
		super(context);
		
		ctx = context;
		wrapper = new ContentDataWrapper(context);
		nativeInterface = new VimarApiDoorEntry();
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		frame = (LinearLayout) inflater.inflate(R.layout.vep_grid_layout, this);
		
		try {
			functions = wrapper.getConfigurableItemByType("ADDICTIONAL");
			// Removing indices 2, 1, 0 in that descending order keeps each index pointing at one
			// of the original first three items; six items, for example, leave the original fourth
			// to sixth.
			if(functions.size() > 4){
				functions.remove(2);
				functions.remove(1);
				functions.remove(0);
			}
		} catch (Exception e) {
		}
		
		final GridView gridView = (GridView) frame.findViewById(R.id.gridview);
		// A load that threw or returned null leaves functions null, and the grid then gets no
		// adapter.
		if(functions != null && functions.size() > 0){
			gridView.setAdapter(new CustomAdapter(context, functions));
		}

	}
	
	public class CustomAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<ConfigurableItemDTO> items = new ArrayList<ConfigurableItemDTO>();

		public CustomAdapter(Context c, ArrayList<ConfigurableItemDTO> list) {
			context = c;
			items = list;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and rebinds text, image and click listener every time;
		 * position is captured in a final for the listener.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int index = position;
			View grid;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				grid = inflater.inflate(R.layout.grid_element, null);

			} else {
				grid = convertView;
			}
			TextView name = (TextView) grid.findViewById(R.id.item_descr);
			name.setText(items.get(position).getDescription() + "");
			ImageButton imgBtn = (ImageButton) grid.findViewById(R.id.item_button);

			// A non-empty image name is looked up as a resource, and an id of 0 leaves the
			// button's image as it was; no name gives the default drawable.
			if ((items.get(position).getImage_name() != null) && (items.get(position).getImage_name().length() > 0)) {
				int id = VimarCommonUtils.getImageId(ctx, items.get(position).getImage_name());
				if (id > 0) {
					imgBtn.setImageDrawable(getResources().getDrawable(id));
				}
			} 
			else {
				imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.lci_lucescala_selezionabile));
			}
			imgBtn.setBackgroundResource(R.drawable.button_bg_185x60);
			imgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					executeFunction(index);
				}
			});
			return grid;
		}
	}
	
	/**
	 * Codes are read by prefix: "F12" calls f(12, targa) and "AUX3" calls aux(3). A code with
	 * neither prefix does nothing. A non-numeric suffix, a null code or a bad position throws, and
	 * the exception is swallowed, so the tap has no effect.
	 */
	public void executeFunction(int pos){
		try {
			ConfigurableItemDTO choosenOne = functions.get(pos);
			String function = choosenOne.getFunction();
			if(function.startsWith("F")){
				String fNumber = function.substring("F".length());
				VimarVideoEntryphoneActivity.getInstance().f(Integer.parseInt(fNumber), choosenOne.getTarga());
			}
			else if(function.startsWith("AUX")){
				String auxNumber = function.substring("AUX".length());
				VimarVideoEntryphoneActivity.getInstance().aux(Integer.parseInt(auxNumber));
			}
		} catch (Exception e) {	
		}
	}

	public void function(int number) {
		nativeInterface.setVcCmd(1, 2,(byte)0xfe);
		nativeInterface.getVcCmd();
	}
	
	public void aux1(int number) {
		nativeInterface.setVcCmd(2, 1, (byte)0xfe);
		nativeInterface.getVcCmd();
	}

	@Override
	public void destroy() {
		VimarVideoEntryphoneActivity.getInstance().expandButton.setChecked(false);
	}

	@Override
	public void saveChanges() {
		
	}

	@Override
	public String getName() {
		return "FUNCTIONS Layout";
	}

}
