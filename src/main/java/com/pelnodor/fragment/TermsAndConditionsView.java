/*
 * Shows the terms and conditions read from an asset file named by getSource, rendered as HTML in a
 * text view that is given the app's configured font size. When the base view asks for a title, the
 * default action bar title is hidden and replaced by a custom title view.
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

public class TermsAndConditionsView extends BaseView {
    private TextView contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        contentView = (TextView) view.findViewById(R.id.content);

        // The asset is requested as LIResourceType.FILE and cast to String, then passed through
        // Html.fromHtml so that markup in the file is shown as styled text.
        String terms = (String) LIResourceManager.getAssets(getActivity(), getSource(), LIResourceManager.LIResourceType.FILE);
        contentView.setText(Html.fromHtml(terms));

        ((MSApplication) getApplication()).applyFontSize(contentView, R.dimen.font_size_type_4);
        return view;
    }

    @Override
    protected void drawNavigationBar() {
        super.drawNavigationBar();
        // The default title is turned off before the custom view is set, so the two titles are not
        // both shown.
        if (isShowNavigationBarTitle()) {
            getActionBarHelper().setDisplayShowTitleEnabled(false);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_title, null);
            TextView titleView = (TextView) view.findViewById(R.id.title_disease);
            titleView.setText(getString(R.string.terms_conditions_item_title));
            getActionBarHelper().setCustomView(view);
        }
    }

    @Override
    protected int getViewLayout() {
        // This layout must contain R.id.content, which onCreateView looks up.
        return R.layout.ms_disease_info_view;
    }
}
