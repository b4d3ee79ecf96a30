/*
 * Lists nearby networks by their SSID_Name, one text per row, and reuses recycled rows through a
 * ViewHolder kept in the view's tag. A tap on a row hands its NearSSID to
 * ActivityDeviceConfiguration.selectRow only when the adapter's context is that activity; with any
 * other context the tap does nothing.
 */
package com.lanberix.udiag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.lanberix.udiag.R;
import com.lanberix.udiag.activities.ActivityDeviceConfiguration;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.NearSSID;

import java.util.List;

public class AdapterNearSSID extends ArrayAdapter<NearSSID> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<NearSSID> mObjects;

    /**
     * The base adapter receives Utility.getContext() and the list. The context argument provides
     * the inflater and is also what the click handler checks.
     */
    public AdapterNearSSID(Context context, List<NearSSID> objects) {
        super(Utility.getContext(), R.layout.row_near_ssid_view, objects);

        mObjects = objects;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NearSSID curItem = getItem(position);
        View rowView = convertView;

        ViewHolder holder;
        // A new row is inflated and its views looked up only when no recycled view is given.
        // Otherwise the holder in the tag is reused.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.row_near_ssid_view, null);

            holder = new ViewHolder();
            holder.rlRow = (RelativeLayout) rowView.findViewById(R.id.rlRow);
            holder.txtSSIDName = (CustomTextView) rowView.findViewById(R.id.txtSSIDName);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Only the name is bound. These rows have no numbering and no alternating colours.
        holder.txtSSIDName.setText(curItem.SSID_Name);

        // Re-registered on each bind so that a recycled row reports the network it shows now.
        holder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof ActivityDeviceConfiguration) {
                    ((ActivityDeviceConfiguration) mContext).selectRow(curItem);
                }
            }
        });

        return rowView;
    }

    /**
     * Caches the row container and name view for reuse.
     */
    public class ViewHolder {
        private RelativeLayout rlRow;
        private CustomTextView txtSSIDName;
    }

}
