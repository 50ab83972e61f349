/*
 * Supplies the style icons of a toolbar RecyclerView, each shown in an ItemFrameLayout that loads
 * the icon's URL. It keeps one selected position: a tap forwards the item's id and the adapter's
 * type to the listener and moves the highlight, and select moves or clears it by id from outside.
 */
package com.norleria.android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.internal.baseui.widgets.ItemFrameLayout;

import java.util.List;

class StylesToolBarAdapter extends RecyclerView.Adapter<StylesToolBarAdapter.StylesToolBarViewHolder> {

    private List<PreviewFragment.StyleIcon> mStylesArr;
    private IStyleSelectListener mListener;
    private int mPictureSide;

    private String mGender;

    /**
     * Position of the highlighted icon, or NO_POSITION when none is highlighted.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    private final String mType;

    StylesToolBarAdapter(List<PreviewFragment.StyleIcon> styles, int pictureSide, IStyleSelectListener listener, String type) {

        mStylesArr = styles;
        mPictureSide = pictureSide;
        mListener = listener;
        mType = type;
    }

    @Override
    public StylesToolBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        ItemFrameLayout imgView = (ItemFrameLayout) ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_style_collection, parent, false);

        return new StylesToolBarViewHolder(imgView);
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    /**
     * Returns the new highlighted position; an id that matches no item leaves the old one and
     * returns it, and -1 clears the highlight and redraws every item.
     */
    public int select(long id) {

        if (id != -1) {
            for (int i = 0; i < mStylesArr.size(); i++) {
                if (mStylesArr.get(i).id == id) {

                    // Redraws the old and new positions so the highlight moves without rebinding
                    // the whole list.
                    notifyItemChanged(selectedPos);
                    selectedPos = i;
                    notifyItemChanged(selectedPos);
                    break;
                }
            }
        } else {
            selectedPos = RecyclerView.NO_POSITION;
            notifyDataSetChanged();
        }

        return selectedPos;
    }

    @Override
    public int getItemCount() {
        return mStylesArr.size();
    }

    @Override
    public long getItemId(int position) {
        return mStylesArr.get(position).id;
    }

    @Override
    public void onBindViewHolder(StylesToolBarViewHolder holder, int position) {

        // The highlight is set again on every bind, so a reused view cannot keep another item's
        // selected state.
        holder.itemView.setSelected(selectedPos == position);
        // Kept on the holder so a tap can report the style id without looking up the list again.
        holder.id = mStylesArr.get(position).id;

        String url = TextUtils.isEmpty(mGender) ?  mStylesArr.get(position).url : mStylesArr.get(position).url;
        holder.mImgView.load(url);
    }

    class StylesToolBarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ItemFrameLayout mImgView;
        Long id;

        public StylesToolBarViewHolder(View itemView) {
            super(itemView);
            mImgView = (ItemFrameLayout) itemView;
            mImgView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The listener is called before the highlight moves; the position comes from the
            // current layout, so it matches the item the user tapped.
            mListener.onStyleSelect(id, mType);

            notifyItemChanged(selectedPos);
            selectedPos = getLayoutPosition();
            notifyItemChanged(selectedPos);
        }
    }
}
