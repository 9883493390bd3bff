/*
 * Builds a panel of up to four function buttons from a list of configurable items and wires each
 * one to the video entryphone activity. The constructor inflates the table, looks up four
 * container, text and button views by slot, and picks how many slots to fill. With more than four
 * items the fourth slot becomes an expand toggle. Pressing a button parses the item's function
 * code and calls the activity's f or aux command.
 */
package it.velreria.vimar.videoentryphone.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.velreria.vimar.lib.beans.ConfigurableItemDTO;
import it.velreria.vimar.lib.model.VimarCommonUtils;
import it.velreria.vimar.videoentryphone.R;
import it.velreria.vimar.videoentryphone.activities.VimarVideoEntryphoneActivity;

import java.util.ArrayList;

public class FunctionsTableLayout extends RelativeLayout {

    public FunctionsTableLayout(Context context, ArrayList<ConfigurableItemDTO> functions) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout buttonLayout = (RelativeLayout) inflater.inflate(R.layout.functions_table_layout, this);

        // The container, text and button arrays share indexes, so slot i always uses element i of
        // each array.
        LinearLayout[] functContainerArray = new LinearLayout[]{
                (LinearLayout) buttonLayout.findViewById(R.id.functionContainer1),
                (LinearLayout) buttonLayout.findViewById(R.id.functionContainer2),
                (LinearLayout) buttonLayout.findViewById(R.id.functionContainer3),
                (LinearLayout) buttonLayout.findViewById(R.id.functionContainer4)};

        TextView[] functTextArray = new TextView[]{
                (TextView) buttonLayout.findViewById(R.id.functionText1),
                (TextView) buttonLayout.findViewById(R.id.functionText2),
                (TextView) buttonLayout.findViewById(R.id.functionText3),
                (TextView) buttonLayout.findViewById(R.id.functionText4)};

        final int functionsSize= functions.size();
        int limit;

        ImageButton[] functButtonArray = new ImageButton[]{
                (ImageButton) buttonLayout.findViewById(R.id.functionButton1),
                (ImageButton) buttonLayout.findViewById(R.id.functionButton2),
                (ImageButton) buttonLayout.findViewById(R.id.functionButton3),
                (ImageButton) buttonLayout.findViewById(R.id.functionButton4)};

        //toggle expand button configuration
        ToggleButton expandButton = (ToggleButton) functContainerArray[3].findViewById(R.id.functionButtonExpand);

        //-----------configuration to handle functions------------

        if (functionsSize > 4) { // set button EXPAND
            // Example: six items give limit 3, so items 0 to 2 fill slots one to three and the
            // fourth container shows only the expand toggle.
            limit = 3;
            functContainerArray[3].setVisibility(View.VISIBLE);
            functButtonArray[3].setVisibility(View.GONE);
            expandButton.setVisibility(View.VISIBLE);
        } else {
            // Exactly four items still take this branch, because the test is strictly greater than
            // four, so all four slots show plain buttons.
            limit = functionsSize;
            functButtonArray[3].setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.GONE);
        }

        for (int i = 0; i < limit; i++) {
        	
        	functContainerArray[i].setVisibility(View.VISIBLE);

            // The image is set only for a non-empty name that resolves to a positive resource id;
            // otherwise the button keeps its layout default.
            if (functions.get(i).getImage_name()!=null && functions.get(i).getImage_name().length() > 0) {
                int id = VimarCommonUtils.getImageId(context, functions.get(i).getImage_name());
                if (id > 0) {
                    functButtonArray[i].setImageDrawable(getResources().getDrawable(id));
                }
            }

            if (functions.get(i).getFunction()!=null && functions.get(i).getFunction().length() > 0) {
                // Copied into a final local so the click listener can capture this item.
                final ConfigurableItemDTO myFunction = functions.get(i);
                functTextArray[i].setText(functions.get(i).getDescription());
                functButtonArray[i].setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The text after the prefix must parse as an integer: F12 calls f(12,
                        // targa), AUX3 calls aux(3), and any other prefix does nothing.
                        if (myFunction.getFunction().startsWith("F")) {
                        	VimarVideoEntryphoneActivity.getInstance().f(Integer.parseInt(myFunction.getFunction().substring("F".length())), myFunction.getTarga());
                        } else if (myFunction.getFunction().startsWith("AUX")) {
                        	VimarVideoEntryphoneActivity.getInstance().aux(Integer.parseInt(myFunction.getFunction().substring("AUX".length())));
                        }
                    }
                });
            }
        } //~for
        
        // When only one function is shown, its button gets a different background.
        if (limit == 1) {
        	functButtonArray[0].setBackgroundResource(R.drawable.button_bg_345x60);
        }
    } //~constructor
} //~class
