/*
 * Shows a list of strings as numbered rows and reuses recycled row views through a ViewHolder
 * stored in each view's tag. Rows have no click handling and no alternating colours.
 */
package com.lanberix.udiag.adapters;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Utility;

import java.util.List;

public class AdapterDialogMessageGetStringTemp extends ArrayAdapter<String> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> mObjects;

    /**
     * The base adapter is given Utility.getContext(); the context passed in is used only to obtain
     * the inflater.
     */
    public AdapterDialogMessageGetStringTemp(Context context, List<String> objects) {
        super(Utility.getContext(), R.layout.row_dialog_message_get_string, objects);

        mObjects = objects;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String curItem = getItem(position);
        View rowView = convertView;

        ViewHolder holder;
        // A fresh row is inflated only when no recycled view is passed. Otherwise the holder saved
        // in the view's tag supplies the child views.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.row_dialog_message_get_string, null);

            holder = new ViewHolder();
            holder.rlRow = (PercentRelativeLayout) rowView.findViewById(R.id.rlRow);
            holder.txtNo = (CustomTextView) rowView.findViewById(R.id.txtNo);
            holder.txtValue = (CustomTextView) rowView.findViewById(R.id.txtValue);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Shows the 1-based index, so position 0 reads "1". Both texts are set on every bind, so a
        // recycled row never shows stale values.
        holder.txtNo.setText(String.valueOf(position + 1));
        holder.txtValue.setText(curItem);


        return rowView;
    }

    public class ViewHolder {
        private PercentRelativeLayout rlRow;
        private CustomTextView txtNo;
        private CustomTextView txtValue;
    }

}
