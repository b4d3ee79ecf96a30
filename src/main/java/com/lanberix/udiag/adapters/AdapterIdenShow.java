/*
 * Binds IdenShow entries to numbered rows, with dname in the code column and dvalue in the status
 * column, on alternating background colours. Recycled row views are reused through a ViewHolder
 * kept in their tag. A tap on a row passes the item alone to the owning FragmentIdenShow.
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
import com.lanberix.udiag.fragments.FragmentIdenShow;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.IdenShow;

import java.util.List;

public class AdapterIdenShow extends ArrayAdapter<IdenShow> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<IdenShow> mObjects;
    private FragmentIdenShow mFragment;

    /**
     * ArrayAdapter receives the list and serves getItem from it. The base adapter is given
     * Utility.getContext(), and the context argument supplies the inflater.
     */
    public AdapterIdenShow(Context context, FragmentIdenShow fragment, List<IdenShow> objects) {
        super(Utility.getContext(), R.layout.row_iden_show, objects);

        mObjects = objects;
        mContext = context;
        mFragment = fragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IdenShow curItem = getItem(position);
        View rowView = convertView;

        ViewHolder holder;
        // Only a missing convertView causes inflation and id lookups. Recycled rows take their
        // holder from the tag.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.row_iden_show, null);

            holder = new ViewHolder();
            holder.rlRow = (RelativeLayout) rowView.findViewById(R.id.rlRow);
            holder.txtNo = (CustomTextView) rowView.findViewById(R.id.txtNo);
            holder.txtCode = (CustomTextView) rowView.findViewById(R.id.txtCode);
            holder.txtStatus = (CustomTextView) rowView.findViewById(R.id.txtStatus);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Parity picks the colour, so positions 0, 1 and 2 get background 1, 2 and 1. Both
        // branches assign a colour, so recycled rows lose their earlier one.
        if (position % 2 == 0) {
            holder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_1));
        } else {
            holder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_2));
        }

        // Shows a 1-based index: position 0 reads "1".
        holder.txtNo.setText(String.valueOf(position + 1));
        holder.txtCode.setText(curItem.dname);
        holder.txtStatus.setText(curItem.dvalue);
        // Set anew on every bind so the captured curItem matches the row's current content after
        // recycling.
        holder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.selectRow(curItem);
            }
        });

        return rowView;
    }

    /**
     * Caches the row's child views for reuse across binds.
     */
    public class ViewHolder {

        private RelativeLayout rlRow;
        private CustomTextView txtNo;
        private CustomTextView txtCode;
        private CustomTextView txtStatus;
    }

}
