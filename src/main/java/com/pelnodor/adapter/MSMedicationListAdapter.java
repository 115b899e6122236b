/*
 * A list adapter that gives the base adapter the medication row layout and nothing else.
 */
package com.pelnodor.adapter;

import com.pelnodor.R;
import com.dormedor.aam.adapter.LIListAdapter;

public class MSMedicationListAdapter extends LIListAdapter {

	public MSMedicationListAdapter(Object fragment) {
		super(fragment, R.layout.ms_medication_list_item);
	}

}
