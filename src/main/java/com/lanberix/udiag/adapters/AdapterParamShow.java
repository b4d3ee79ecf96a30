/*
 * Binds each ParamShow item to a numbered list row that shows its name and value, with two row
 * background colours alternating. Rows are recycled through a ViewHolder kept in the view tag.
 * Because of that, every bind resets the colour, the texts, the chart icon visibility and the
 * click listener. Only items with both MIN and MAX set show the chart icon and pass taps to
 * FragmentParamShow.selectRow with the item and its position.
 */
package com.lanberix.udiag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.fragments.FragmentParamShow;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.ParamShow;

import java.util.List;

public class AdapterParamShow extends ArrayAdapter<ParamShow> {

    private LayoutInflater mInflater;
    private List<ParamShow> mObjects;
    private Context mContext;
    /**
     * Fragment that receives selectRow callbacks from row taps.
     */
    private FragmentParamShow mFragment;

    public AdapterParamShow(Context context, FragmentParamShow fragment, List<ParamShow> objects) {
        super(Utility.getContext(), R.layout.row_param_show, objects);
        mObjects = objects;
        mContext = context;
        mFragment = fragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final ParamShow curItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            convertView = mInflater.inflate(R.layout.row_param_show, null);
            viewHolder = new ViewHolder();
            viewHolder.rlRow = (RelativeLayout) convertView.findViewById(R.id.rlRow);
            viewHolder.txtNo = (CustomTextView) convertView.findViewById(R.id.txtNo);
            viewHolder.txtName = (CustomTextView) convertView.findViewById(R.id.txtName);
            viewHolder.txtValue = (CustomTextView) convertView.findViewById(R.id.txtValue);
            viewHolder.imgChart = (ImageView) convertView.findViewById(R.id.imgChart);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Even positions get the first colour and odd ones the second, e.g. positions 0 and 2 use
        // color_row_background_1 and position 1 uses color_row_background_2; both branches set it
        // because a recycled row keeps its old colour.
        if (position % 2 == 0) {
            viewHolder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_1));
        } else {
            viewHolder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_2));
        }

        // Row numbers are 1-based: position 0 shows "1".
        viewHolder.txtNo.setText(String.valueOf(position + 1));
        viewHolder.txtName.setText(curItem.dname);
        viewHolder.txtValue.setText(curItem.dvalue);
        // Visibility is set in both branches so a recycled row that showed the icon hides it again
        // for an item lacking MIN or MAX.
        if (curItem.MIN != null && curItem.MAX != null) {
            viewHolder.imgChart.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgChart.setVisibility(View.GONE);
        }

        // A new listener replaces the recycled row's old one, so a tap reports the item and
        // position of the current bind; the same MIN/MAX check as the icon keeps rows without a
        // range inert.
        viewHolder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curItem.MIN != null && curItem.MAX != null) {
                    mFragment.selectRow(curItem, position);
                }
            }
        });
        return convertView;
    }

    // View lookup cache
    public class ViewHolder {

        /**
         * Filled once when a row is inflated and stored as its tag, so reuse skips findViewById.
         */
        private RelativeLayout rlRow;
        private CustomTextView txtNo;
        private CustomTextView txtName;
        private CustomTextView txtValue;
        private ImageView imgChart;
    }
}
