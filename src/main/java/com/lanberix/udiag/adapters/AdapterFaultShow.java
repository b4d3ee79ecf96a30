/*
 * Binds FaultShow entries to numbered rows, with dname in the code column and dvalue in the status
 * column, on alternating background colours. Recycled row views are reused through a ViewHolder
 * kept in their tag. A tap on a row passes only the item, not its position, to the owning
 * FragmentFaultShow.
 */
package com.lanberix.udiag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.fragments.FragmentFaultShow;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.FaultShow;

import java.util.List;

public class AdapterFaultShow extends ArrayAdapter<FaultShow> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<FaultShow> mObjects;
    private FragmentFaultShow mFragment;

    /**
     * The list goes to ArrayAdapter, which answers getItem. The base adapter uses
     * Utility.getContext(), while the inflater comes from the context argument.
     */
    public AdapterFaultShow(Context context, FragmentFaultShow fragment, List<FaultShow> objects) {
        super(Utility.getContext(), R.layout.row_fault_show, objects);

        mObjects = objects;
        mContext = context;
        mFragment = fragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FaultShow curItem = getItem(position);
        View rowView = convertView;

        ViewHolder holder;
        // Inflation and the id lookups happen only for a new row. A recycled row reuses the holder
        // stored in its tag.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.row_fault_show, null);

            holder = new ViewHolder();
            holder.rlRow = (RelativeLayout) rowView.findViewById(R.id.rlRow);
            holder.txtNo = (CustomTextView) rowView.findViewById(R.id.txtNo);
            holder.txtCode = (CustomTextView) rowView.findViewById(R.id.txtCode);
            holder.txtStatus = (CustomTextView) rowView.findViewById(R.id.txtStatus);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // The colour alternates by parity: positions 0, 1 and 2 get background 1, 2 and 1. Setting
        // it in both branches overwrites whatever colour a recycled row had before.
        if (position % 2 == 0) {
            holder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_1));
        } else {
            holder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_2));
        }

        // The displayed number is position + 1, so the first row reads "1".
        holder.txtNo.setText(String.valueOf(position + 1));
        holder.txtCode.setText(curItem.dname);
        holder.txtStatus.setText(curItem.dvalue);
        // The listener is re-registered on each bind, so the captured curItem is the fault this
        // row shows now.
        holder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.selectRow(curItem);
            }
        });

        return rowView;
    }

    /**
     * Holds the row's child views so rebinding a recycled row skips findViewById.
     */
    public class ViewHolder {

        private RelativeLayout rlRow;
        private CustomTextView txtNo;
        private CustomTextView txtCode;
        private CustomTextView txtStatus;
    }

}
