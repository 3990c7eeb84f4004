/*
 * Supplies thumbnail_row views for a list of slide thumbnails. updateModelSlide swaps in a new
 * list and UpdateThumbnailDisplay redraws after thumbnails change in place; getView shows each
 * thumbnail's bitmap and highlights the one marked as displayed.
 */
package com.sydabex.anywhere.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.models.ANWThumbnail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ANWSlideThumbnailsAdapter extends BaseAdapter {

    private static final String TAG = "ANWSlideThumbnailsAdapter";
    private List<ANWThumbnail> slideThumbnailsList;
    private LayoutInflater inflater;

    public ANWSlideThumbnailsAdapter(Context context) {
        // Starts empty so the list shows no rows before the first updateModelSlide.
        slideThumbnailsList = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void updateModelSlide(List<ANWThumbnail> thumbnailsList) {
            // The caller's list is kept as given, so later changes to it appear after
            // UpdateThumbnailDisplay.
            slideThumbnailsList = thumbnailsList;
            notifyDataSetChanged();
    }

    public final void UpdateThumbnailDisplay() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return slideThumbnailsList.size();
    }

    @Override
    public ANWThumbnail getItem(int i) {
        return slideThumbnailsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    public List<ANWThumbnail> getThumbnailsList(){
        return slideThumbnailsList;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        try {
            // A recycled row view is reused; only a missing one is inflated, with no parent.
            if (view == null) {
                view = inflater.inflate(R.layout.thumbnail_row, null);
            }

            ANWThumbnail thumbnail = this.getItem(i);

            ImageView thumbnailImg = (ImageView) view.findViewById(R.id.thumbnail_img);
            Bitmap thumbnailBitmap = thumbnail.getBitmap();
            if (thumbnailBitmap != null) {
                Log.d(TAG, "Thumbnail size " + thumbnailBitmap.getWidth() + "x" + thumbnailBitmap.getHeight());
                thumbnailImg.setImageBitmap(thumbnailBitmap);

                // The background is set on every bind because rows are recycled: the highlight
                // color for the displayed thumbnail, transparent for the rest.
                view.setBackgroundColor(((thumbnail.isDisplayed()) ? view.getResources().getColor(R.color.color_slide_list) : Color.TRANSPARENT));
            } else {
                // Clearing both image and background stops a recycled row from showing the
                // previous thumbnail.
                thumbnailImg.setImageBitmap(null);
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }
        catch (Exception e){
            // Any exception is logged as its stack trace and no row view is returned.
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
            return null;
        }
    }
}
