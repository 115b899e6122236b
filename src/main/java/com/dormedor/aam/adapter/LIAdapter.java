/*
 * Resolves the look of each list or grid cell (colors, fonts, thumbnails, backgrounds, header) by
 * asking, in a fixed order per getter, the hosting fragment when it is an
 * LIVerticalTableViewActivity or LIGalleryViewActivity, then an ILIAdapterConfiguration set
 * through setConfigurationHandler, and otherwise returning 0, false or null. Subclasses supply the
 * items through getItemArray and build rows with getInflater and getResource. For each row they
 * can call drawBackground, and endOfPage followed by loadNextPage to ask the optional pager
 * handler for more data. The fragment is fixed at construction, while both handlers can be set at
 * any time and are read again on every call.
 */
package com.dormedor.aam.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dormedor.aam.R;
import com.dormedor.aam.activity.LIGalleryViewActivity;
import com.dormedor.aam.activity.LIVerticalTableViewActivity;
import com.dormedor.aam.services.provider.ILIPagerProvider;

public abstract class LIAdapter<T> extends ArrayAdapter<T> {

    /**
     * Layout id handed to ArrayAdapter and returned by getResource; the one-argument constructor
     * uses R.layout.li_list_item.
     */
    private int resource;
    /**
     * Tested with instanceof in almost every getter, so its runtime type decides where
     * configuration comes from.
     */
    protected Fragment fragment;
    /**
     * Built once from the fragment's activity, so rows are inflated with that activity's context
     * and theme.
     */
    private LayoutInflater inflater;

    /**
     * Read only when the fragment is not the activity type a getter checks; while it is null those
     * getters return their defaults.
     */
    private ILIAdapterConfiguration configurationHandler;
    /**
     * Optional; loadNextPage does nothing while it is null.
     */
    private ILIPagerProvider pagerHandler;
    
    private View headerView;

    /**
     * Delegates with the default list item layout.
     */
    public LIAdapter(Object fragment) {
        this(fragment, R.layout.li_list_item);
    }

    /**
     * fragment must be a Fragment; anything else throws ClassCastException here. The fragment's
     * activity backs both the adapter context and the inflater, so the fragment should already be
     * attached.
     */
    public LIAdapter(Object fragment,int resource) {
        super(((Fragment) fragment).getActivity(), resource);
        this.resource = resource;
        this.fragment = (Fragment) fragment;
        inflater = LayoutInflater.from(this.fragment.getActivity());
    }

    /**
     * Picks one of three background styles in priority order: alternating even/odd colors, then a
     * drawable resource, then a plain color.
     */
    protected void drawBackground(View convertView, int position) {

        // Striping needs both colors to be non-zero; with even set and odd 0, striping is skipped
        // and the background image is tried next, so a color value of 0 counts as unset.
        if( getEvenColor() != 0 && getOddColor() != 0 ){
            // Positions 0, 2 and 4 get the even color; position 3 gives 3 % 2 = 1 and gets the odd
            // color.
            if( (position % 2) == 0  ){
                convertView.setBackgroundColor(getEvenColor());
            }else{
                convertView.setBackgroundColor(getOddColor());
            }

        }else if( getCellBackgroundImage() != 0 ){

            // getCellBackgroundImage returns a resource id, so it is turned into a Drawable
            // through the adapter's context resources.
            convertView.setBackgroundDrawable(getContext().getResources().getDrawable(getCellBackgroundImage()));
        }
        else{
            // With nothing configured this is 0, which as an ARGB color is fully transparent.
            convertView.setBackgroundColor(getCellBackgroundColor());
        }
    }

    /**
     * True only for the last index, e.g. 20 elements and position 19; with 0 elements only
     * position -1 matches, so no real row triggers it.
     */
    protected boolean endOfPage(int elements, int position) {
        return (elements - 1 == position);
    }

    /**
     * Meant to follow a true endOfPage; the pager handler decides how the next page is fetched.
     */
    protected void loadNextPage() {
        if (getPagerHandler() != null) {
            getPagerHandler().loadNextPage();
        }
    }

    public boolean isShowThumbnail() {
        // Only the vertical table activity is checked here, so a gallery fragment falls through to
        // the configuration handler.
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).isShowThumbnail() : (configurationHandler != null ? configurationHandler.isShowThumbnail() : false);
    }

    public int getOddColor() {
        // Gallery fragments answer through their grid-cell getter; returning 0 here turns striping
        // off in drawBackground.
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellOddColor() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getGridCellOddColor() : (configurationHandler != null ? configurationHandler.getOddColor() : 0));
    }

    public int getEvenColor() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellEvenColor() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getGridCellEvenColor() : (configurationHandler != null ? configurationHandler.getEvenColor() : 0));
    }

    public String getCellViewClass() {
        // Null when no source applies, so callers must cope with a missing cell view class name.
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellViewClass() : (configurationHandler != null ? configurationHandler.getCellViewClass() : null);
    }
    
    public String getHeaderViewClass() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getHeaderViewClass() : (configurationHandler != null ? configurationHandler.getHeaderViewClass() : null);
    }

    public int getCellHeight() {
        // Zero when no source applies; callers decide whether 0 means a default height.
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellHeight() : (configurationHandler != null ? configurationHandler.getCellHeight() : 0);
    }

    public int getCellTitleColor() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellTitleColor() : (configurationHandler != null ? configurationHandler.getCellTitleColor() : 0);
    }

    public boolean isCellHideSubtitle() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).isCellHideSubtitle() : (configurationHandler != null ? configurationHandler.isCellHideSubtitle() : false);
    }

    public int getCellSubtitleColor() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellSubtitleColor() : (configurationHandler != null ? configurationHandler.getCellSubtitleColor() : 0);
    }

    public float getCellTitleFontSize() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellTitleFontSize() : (configurationHandler != null ? configurationHandler.getCellTitleFontSize() : 0);
    }

    public float getCellSubtitleFontSize() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellSubtitleFontSize() : (configurationHandler != null ? configurationHandler.getCellSubtitleFontSize() : 0);
    }

    public int getCellBackgroundImage() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellBackgroundImage() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getGridCellBackgroundImage() : (configurationHandler != null ? configurationHandler.getCellBackgroundImage() : 0));
    }

    public int getCellBackgroundColor() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellBackgroundColor() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getGridCellBackgroundColor() : (configurationHandler != null ? configurationHandler.getCellBackgroundColor() : 0));
    }

    public Drawable getCellBackgroundSelectedImage() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellBackgroundSelectedImage() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getGridCellBackgroundSelectedImage() : (configurationHandler != null ? configurationHandler.getCellBackgroundSelectedImage() : null));

    }

    public int getCellBackgroundSelectedColor() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellBackgroundSelectedColor() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getGridCellBackgroundSelectedColor() : (configurationHandler != null ? configurationHandler.getCellBackgroundSelectedColor() : 0));
    }

    public Drawable getCellAccessoryImage() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getCellAccessoryImage() : (configurationHandler != null ? configurationHandler.getCellAccessoryImage() : null);
    }

    public boolean isGridShowTitle() {
        return fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).isGridShowTitle() : (configurationHandler != null ? configurationHandler.isGridShowTitle() : false);

    }

    public int getGridTitleColor() {
        return fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getGridTitleColor() : (configurationHandler != null ? configurationHandler.getGridTitleColor() : 0);
    }

    /**
     * Returned as int, while the cell title and subtitle font sizes are floats.
     */
    public int getGridTitleFontSize() {
        return fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getGridTitleFontSize() : (configurationHandler != null ? configurationHandler.getGridTitleFontSize() : 0);
    }

    public ImageView.ScaleType getThumbnailContentMode() {
        // Checks the gallery activity before the vertical table, the reverse of the thumbnail size
        // getters; the order only matters for a fragment of both types.
        return fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getThumbnailContentMode() : (fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getThumbnailContentMode() : (configurationHandler != null ? configurationHandler.getThumbnailContentMode() : null));
    }

    public Drawable getDefaultThumbnail() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getDefaultThumbnail() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getDefaultThumbnail() : (configurationHandler != null ? configurationHandler.getDefaultThumbnail() : null));
    }

    public int getThumbnailSizeWidth() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getThumbnailSizeWidth() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getThumbnailSizeWidth() : (configurationHandler != null ? configurationHandler.getThumbnailSizeWidth() : 0));
    }

    public int getThumbnailSizeHeight() {
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getThumbnailSizeHeight() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getThumbnailSizeHeight() : (configurationHandler != null ? configurationHandler.getThumbnailSizeHeight() : 0));
    }

    public String getView() {
        // Returns a name string taken from getViewName on either activity, not a View object.
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getViewName() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getViewName() : (configurationHandler != null ? configurationHandler.getView() : null));
    }

    public int[] getPosYView() {
        // Taken from getYTitleBar on either activity; null when no source applies.
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getYTitleBar() : (fragment instanceof LIGalleryViewActivity ? ((LIGalleryViewActivity) fragment).getYTitleBar() : (configurationHandler != null ? configurationHandler.getPosYView() : null));
    }

    public View getHeaderView() {
        // Only the vertical table activity can supply a header view; the headerView field is not
        // consulted.
        return fragment instanceof LIVerticalTableViewActivity ? ((LIVerticalTableViewActivity) fragment).getHeaderView() : (configurationHandler != null ? configurationHandler.getHeaderView() : null);
    }

    /**
     * Getters read the handler on each call, so a new handler takes effect the next time a row is
     * drawn.
     */
    public void setConfigurationHandler(ILIAdapterConfiguration configurationHandler) {
        this.configurationHandler = configurationHandler;
    }

    public int getResource() {
        return resource;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public ILIPagerProvider getPagerHandler() {
        return pagerHandler;
    }

    public void setPagerHandler(ILIPagerProvider pagerHandler) {
        this.pagerHandler = pagerHandler;
    }

    /**
     * Fallback source that mirrors the adapter's getters one for one, used when the fragment is
     * not the activity type a getter checks.
     */
    public interface ILIAdapterConfiguration {
        boolean isShowThumbnail();

        int getOddColor();

        int getEvenColor();

        String getCellViewClass();
        
        String getHeaderViewClass();

        int getCellHeight();

        int getCellTitleColor();

        boolean isCellHideSubtitle();

        int getCellSubtitleColor();

        float getCellTitleFontSize();

        float getCellSubtitleFontSize();

        int getCellBackgroundImage();

        int getCellBackgroundColor();

        Drawable getCellBackgroundSelectedImage();

        int getCellBackgroundSelectedColor();

        Drawable getCellAccessoryImage();

        boolean isGridShowTitle();

        int getGridTitleColor();

        int getGridTitleFontSize();

        ImageView.ScaleType getThumbnailContentMode();

        Drawable getDefaultThumbnail();

        int getThumbnailSizeWidth();

        int getThumbnailSizeHeight();

        String getView();

        int[] getPosYView();

        View getHeaderView();
    }
    
    /**
     * Subclasses return their items as an array.
     */
    public abstract T[] getItemArray();
}
