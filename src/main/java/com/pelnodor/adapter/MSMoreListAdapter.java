/*
 * Draws row thumbnails for the "more" list. The two named images take a local draw path, and any
 * other non-empty thumbnail is drawn by the parent adapter. Title drawing comes from
 * MSListAdapter.
 */
package com.pelnodor.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.util.LIUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class MSMoreListAdapter extends MSListAdapter {

	public MSMoreListAdapter(Object fragment) {
		super(fragment);
	}
	
	@Override
	protected void drawThumbnail(ListCellView viewHolder, LIListItem item){
		
		// For these two names the thumbnail is first tried as a URL. A bare file name has no
		// protocol, so the URL constructor throws, thumbnailUrl stays null, and the image is
		// looked up by name through LIResourceManager instead.
		if(item.getThumbnail().equals("logo_more.png") || item.getThumbnail().equals("banner_eme.png")){
			if(viewHolder.thumbnail != null){
				if(this.isShowThumbnail()){
					viewHolder.thumbnail.setDefaultImage(this.getDefaultThumbnail());
					if(getThumbnailContentMode() != null){
						viewHolder.thumbnail.setScaleType(this.getThumbnailContentMode());
					}
					
					if(LIUtils.hasValue(item.getThumbnail())){
						URL thumbnailUrl = null;
						try {
							thumbnailUrl = new URL(item.getThumbnail());
							viewHolder.thumbnail.loadImageFromURL(thumbnailUrl, false);
						} catch (MalformedURLException e) { }
						if(thumbnailUrl == null){
							Drawable thumbnail = LIResourceManager.getImage(getContext(), item.getThumbnail());
							if(thumbnail != null){
								viewHolder.thumbnail.setImageDrawable(thumbnail);
							}
						}
					}
					viewHolder.thumbnail.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.thumbnail.setVisibility(View.GONE);
				}
			}
		}
		else{
			// An empty thumbnail skips the parent draw entirely, so the view keeps its previous
			// visibility and image.
			if(LIUtils.hasValue(item.getThumbnail())){
				super.drawThumbnail(viewHolder, item);
			}
		}
		
		
		
	}
}
