/*
 * Binds alarm list rows that add a check box to the inherited list cell. loadViewHolder creates
 * the holder and fillViewHolder finds its check box. On each draw the box is ticked from the
 * item's "alarm_status" attribute and given the shared click listener. The item is stored as the
 * box's tag, so the listener can tell which row was tapped.
 */
package com.pelnodor.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.pelnodor.R;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.model.list.LIListItem;

public class MSAlarmsListAdapter extends LIListAdapter {
	
	// Listeners
	private View.OnClickListener onClickCheckBoxListener;

	public MSAlarmsListAdapter(Object fragment) {
		super(fragment, R.layout.ms_alarms_list_item);
	}

	@Override
	protected void drawThumbnail(ListCellView viewHolder, LIListItem item){
		// The casts below assume the holder came from loadViewHolder; only the exact value "true"
		// ticks the box.
		super.drawThumbnail(viewHolder, item);
		
		// Alarm Check
		((AlarmListCellView)viewHolder).checkView.setTag(item);
		((AlarmListCellView)viewHolder).checkView.setChecked(item.getAttribute("alarm_status").equals("true"));
		((AlarmListCellView)viewHolder).checkView.setOnClickListener(onClickCheckBoxListener);
	}
	
	@Override
	protected AlarmListCellView loadViewHolder(View rowView) {
		return new AlarmListCellView();
	}
	
	@Override
	protected void fillViewHolder(ListCellView viewHolder, View rowView) {
		super.fillViewHolder(viewHolder, rowView);
		((AlarmListCellView)viewHolder).checkView = (CheckBox) rowView.findViewById(R.id.list_item_check);
	}
	
	// Getters/Setters
	public View.OnClickListener getOnClickCheckBoxListener() {
		return onClickCheckBoxListener;
	}

	public void setOnClickCheckBoxListener(View.OnClickListener onClickCheckBoxListener) {
		// Set this before rows are drawn; a row already drawn keeps the listener it got until it
		// is drawn again.
		this.onClickCheckBoxListener = onClickCheckBoxListener;
	}
	
	
	// Custom view holder
	protected static class AlarmListCellView extends ListCellView{
		public CheckBox checkView;
	}

}
