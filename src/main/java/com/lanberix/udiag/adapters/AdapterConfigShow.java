/*
 * Binds a list of ConfigShow entries to numbered rows that show each entry's dname and dvalue on
 * alternating background colours. getView reuses recycled row views through a ViewHolder kept in
 * each view's tag. A tap on a row goes to the owning FragmentConfigShow together with that row's
 * position.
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
import com.lanberix.udiag.fragments.FragmentConfigShow;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.ConfigShow;

import java.util.List;

public class AdapterConfigShow extends ArrayAdapter<ConfigShow> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<ConfigShow> mObjects;
    private FragmentConfigShow mFragment;

    /**
     * The list is handed to ArrayAdapter, which serves getItem from it. The base adapter is built
     * on Utility.getContext(), while the row inflater comes from the context passed in here.
     */
    public AdapterConfigShow(Context context, FragmentConfigShow fragment, List<ConfigShow> objects) {
        super(Utility.getContext(), R.layout.row_config_show, objects);

        mObjects = objects;
        mContext = context;
        mFragment = fragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ConfigShow curItem = getItem(position);
        View rowView = convertView;

        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. A recycled row already carries
        // its ViewHolder in its tag, so the findViewById lookups run once per row view rather than
        // once per bind.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.row_config_show, null);

            holder = new ViewHolder();
            holder.rlRow = (RelativeLayout) rowView.findViewById(R.id.rlRow);
            holder.txtNo = (CustomTextView) rowView.findViewById(R.id.txtNo);
            holder.txtName = (CustomTextView) rowView.findViewById(R.id.txtName);
            holder.txtValue = (CustomTextView) rowView.findViewById(R.id.txtValue);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Even positions take background 1 and odd positions take background 2, so positions 0, 1
        // and 2 get 1, 2 and 1. Both branches set a colour, so a recycled row never keeps the
        // colour of its previous position.
        if (position % 2 == 0) {
            holder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_1));
        } else {
            holder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_2));
        }

        // Row numbers are 1-based: position 0 shows "1".
        holder.txtNo.setText(String.valueOf(position + 1));
        holder.txtName.setText(curItem.dname);
        holder.txtValue.setText(curItem.dvalue);
        // The listener is replaced on every bind, so the captured curItem and position belong to
        // the item now shown and not to whatever the recycled view held before.
        holder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.selectRow(curItem, position);
            }
        });

        return rowView;
    }

    /**
     * Caches the row's child views after their one-time lookup by id.
     */
    public class ViewHolder {
        private RelativeLayout rlRow;
        private CustomTextView txtNo;
        private CustomTextView txtName;
        private CustomTextView txtValue;
    }

}
