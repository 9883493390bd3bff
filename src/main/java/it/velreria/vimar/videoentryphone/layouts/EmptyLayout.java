/*
 * A placeholder switchable layout that inflates the frame layout resource into itself, reports a
 * fixed name and does nothing on save or destroy.
 */
package it.velreria.vimar.videoentryphone.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import it.velreria.vimar.videoentryphone.R;

public class EmptyLayout extends SwitchableLayout{
	
	private LayoutInflater inflater;
	Context ctx;
	LinearLayout frame;
	
	public EmptyLayout(Context context){
		
		super(context);
		
		this.ctx = context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Passing this as root attaches the inflated frame directly to this layout.
		frame = (LinearLayout)inflater.inflate(R.layout.vep_frame_layout, this);
		
	}

	@Override
	public String getName() {
		return "EMPTY Layout";
	}

	@Override
	public void saveChanges() {}
	
	@Override
	public void destroy() {}

}
