/*
 * Disease list screen: a click turns the list position into an adapter index, reads the item's
 * "tag" attribute as the disease id and opens the item's view. The "ReportsView" name is sent to
 * the MSReports activity, while other names go to the superclass, and every intent that reaches
 * openViewActivity(Intent) carries the disease id. The class keeps its own diseaseSelected field,
 * so the value is set only by clicks here.
 */
package com.pelnodor.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelnodor.MSApplication;
import com.pelnodor.activity.preferences.MSReports;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;

public class DiseaseListView extends BaseVerticalTableView {
	
	protected int diseaseSelected;
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		int headers = this.getListView().getHeaderViewsCount();
		// Header rows are counted in position but not in the adapter, e.g. one header and position
		// 3 give adapter index 2.
		int currentPosition = position - headers;
		this.setCurrentIndex(currentPosition);
		
		// Check item selected
        LIListItem item = (LIListItem)getAdapter().getItem(currentPosition);
        
        // Launch new screen only if there's an item
        if(item != null) {
            String viewToOpen = item.getViewName( this.getActivity() );
            
            try {
            	// A missing or non-numeric tag throws NumberFormatException, which is caught, so
            	// diseaseSelected keeps its previous value.
            	this.diseaseSelected = Integer.parseInt(item.getAttribute("tag"));
            } catch (NumberFormatException e) {
            } 

            // If the item has no view, use the default view for the fragment
            if(!LIUtils.hasValue(viewToOpen)) viewToOpen = this.getViewName();
            
            // Called after diseaseSelected is updated, so the intent built for this item carries
            // the new id.
            openViewActivity(viewToOpen, currentPosition);
        }
        
    }
	
	@Override
	protected void openViewActivity(String viewToOpen, int index) {
		// Call our custom class 
		if(viewToOpen.equals("ReportsView")) {
			Intent intent = new Intent();
			// Opens MSReports through the Intent overload below, so the disease id and the beep
			// apply to it too.
			intent.setClass(this.getActivity(), MSReports.class);
			this.openViewActivity(intent);
		} else {
			super.openViewActivity(viewToOpen, index);
		}
	}
	
	@Override
	protected void openViewActivity(Intent intent) {
		intent.putExtra(MSApplication.DISEASE_SELECTED, this.diseaseSelected);
		super.openViewActivity(intent);
	}

}
