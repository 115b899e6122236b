/*
 * Loads an HTML text asset through LIResourceManager from getSource(), shows it as styled text in
 * a single content view, and puts a custom action-bar view in place of the default title.
 */
package com.pelnodor.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.dormedor.aam.services.manager.LIResourceManager;

public class InfoSourcesView extends BaseView {

	private TextView contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		contentView = (TextView) view.findViewById(R.id.content);
		String sources = (String) LIResourceManager.getAssets(getActivity(), getSource(),
				LIResourceManager.LIResourceType.FILE);
		// Html.fromHtml turns markup such as bold or line-break tags into styled spans rather than
		// showing the raw tags.
		contentView.setText(Html.fromHtml(sources));

		((MSApplication) getApplication()).applyFontSize(contentView, R.dimen.font_size_type_4);

		return view;
	}

	@Override
	protected int getViewLayout() {
		return R.layout.ms_disease_info_view;
	}

	@Override
	protected void drawNavigationBar() {
		super.drawNavigationBar();

		// The default title is switched off before the custom view is set, so only the inflated
		// title appears; this happens only when the navigation bar title is meant to show.
		if (isShowNavigationBarTitle()) {
			getActionBarHelper().setDisplayShowTitleEnabled(false);

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_title, null);
			TextView titleView = (TextView) view.findViewById(R.id.title_disease);
			titleView.setText(getString(R.string.info_sources_item_title));

			getActionBarHelper().setCustomView(view);
		}
	}

}
