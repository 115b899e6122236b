/*
 * Overrides title drawing for the base list adapter: a row with a title shows it in the adapter's
 * cell title color, and the title view is hidden otherwise.
 */
package com.pelnodor.adapter;

import android.app.Activity;
import android.view.View;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.dormedor.aam.activity.LIFeedViewActivity;
import com.dormedor.aam.activity.LIVerticalTableViewActivity;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;

public class MSListAdapter extends LIListAdapter {

	public MSListAdapter(Object fragment) {
		super(fragment, R.layout.ms_list_item);
	}
	
	@Override
	protected void drawTitle(ListCellView viewHolder, LIListItem item) {
		if(viewHolder.title != null){
			if(LIUtils.hasValue(item.getTitle())){
				viewHolder.title.setVisibility(View.VISIBLE);
				// A feed activity host gets getTitle() and a vertical table host gets the
				// context-aware getTitle(Context); for any other host the text view keeps the text
				// it already had.
				if(fragment instanceof LIFeedViewActivity){
					viewHolder.title.setText(item.getTitle());
				}
				else if(fragment instanceof LIVerticalTableViewActivity){
					viewHolder.title.setText(item.getTitle(getContext()));
				}
				viewHolder.title.setTextColor(this.getCellTitleColor());
				// A positive configured size only switches the font change on; the size applied is
				// the font_size_type_1 dimension, and the context must be an Activity whose
				// application is MSApplication for the casts to hold.
				if(this.getCellTitleFontSize() > 0){
					((MSApplication)((Activity)getContext()).getApplication()).applyFontSize(viewHolder.title, R.dimen.font_size_type_1);
				}
			}
			else{
				viewHolder.title.setVisibility(View.GONE);
			}
		}
	}
}
