/*
 * Renders one level of a drill-down list of SelectRow items, with the adapter's level choosing the
 * row layout: 1 gives companies with a logo, 2 gives cars with an image, and any other value gives
 * components with a status button. A row counts as disabled when dNO and dNOF both equal "0"; it
 * is greyed out and its taps are ignored. Otherwise a tap on the row or its select label calls
 * FragmentSelectRow.selectRow with the item, its position and level + 1, plus the logo file name
 * for companies. Each call inflates a fresh row and never reuses convertView.
 */
package com.lanberix.udiag.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.components.RoundedImageView;
import com.lanberix.udiag.fragments.FragmentSelectRow;
import com.lanberix.udiag.general.Logger;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.SelectRow;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AdapterSelectRow extends ArrayAdapter<SelectRow> {

    private LayoutInflater mInflater;
    private List<SelectRow> mObjects;
    private Context mContext;
    private FragmentSelectRow mFragment;
    /**
     * Fixed for the adapter's life; it decides the layout getView builds and the view type
     * reported, and it is passed to selectRow incremented by one.
     */
    private int level;

    public AdapterSelectRow(Context context, FragmentSelectRow fragment, List<SelectRow> objects, int level) {
        super(Utility.getContext(), R.layout.row_company, objects);
        mObjects = objects;
        mContext = context;
        mFragment = fragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.level = level;
    }

    /**
     * Builds a company row from row_company, ignoring convertView, with the logo loaded from the
     * assets images folder and the car count from dNO in the subtitle.
     */
    public View companyView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final SelectRow curItem = getItem(position);
        CompanyViewHolder viewHolder;
        // Always inflate a new view for the row
        convertView = mInflater.inflate(R.layout.row_company, null);
        viewHolder = new CompanyViewHolder();
        viewHolder.rlRow = (RelativeLayout) convertView.findViewById(R.id.rlRow);
        viewHolder.imgRow = (RoundedImageView) convertView.findViewById(R.id.imgRow);
        viewHolder.txtCompanyName = (CustomTextView) convertView.findViewById(R.id.txtCompanyName);
        viewHolder.txtCarNumbers = (CustomTextView) convertView.findViewById(R.id.txtCarNumbers);
        viewHolder.txtSelectCompany = (CustomTextView) convertView.findViewById(R.id.txtSelectCompany);


        if (curItem.dNO.equals("0") && curItem.dNOF.equals("0")) {
            viewHolder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_disable));
        } else {
            // Enabled rows take a position-dependent colour string, which Color.parseColor must
            // accept or it throws IllegalArgumentException.
            viewHolder.rlRow.setBackgroundColor(Color.parseColor(Utility.getBackgroundColorForHeader(position)));
        }

        try {

            // The logo name is stored as imgRow's tag before the asset is opened, so the click
            // handlers below can pass it to selectRow even when loading fails.
            String imgSrc = Utility.getImageName(curItem.name, Statics.COMPANY) + ".png";
            viewHolder.imgRow.setTag(imgSrc);
            InputStream imgStream = mContext.getAssets().open("images/" + imgSrc);
            Drawable drawable = Drawable.createFromStream(imgStream, null);
            imgStream.close();
            viewHolder.imgRow.setImageDrawable(drawable);
        } catch (IOException ex) {
            // Falls back to the default company image; if that also fails, the row keeps the
            // layout's image and the tag holds the default name.
            Logger.i("Error in load image from assets " + ex.toString());
            try {
                String imgSrc = Utility.getDefaultImageName(Statics.COMPANY) + ".png";
                viewHolder.imgRow.setTag(imgSrc);
                InputStream imgStream = mContext.getAssets().open("images/" + imgSrc);
                Drawable drawable = Drawable.createFromStream(imgStream, null);
                imgStream.close();
                viewHolder.imgRow.setImageDrawable(drawable);
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }

        viewHolder.txtCompanyName.setText(curItem.name);
        // row_company_x_cars is a format string filled with dNO as text.
        viewHolder.txtCarNumbers.setText(String.format(mContext.getString(R.string.row_company_x_cars), curItem.dNO));
        viewHolder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tappable when at least one of dNO and dNOF differs from "0", which is the exact
                // negation of the disabled test above.
                if (!curItem.dNO.equals("0") || !curItem.dNOF.equals("0")) {
                    mFragment.selectRow(curItem, position, level + 1, viewHolder.imgRow.getTag().toString());
                }
            }
        });

        // The select label repeats the row's tap action, so either target moves to the next level.
        viewHolder.txtSelectCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!curItem.dNO.equals("0") || !curItem.dNOF.equals("0")) {
                    mFragment.selectRow(curItem, position, level + 1, viewHolder.imgRow.getTag().toString());
                }
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Builds a car row from row_car the same way as a company row, with three differences: no
     * image name is kept, selectRow gets null in its place, and enabled rows keep the layout's own
     * background because only disabled rows are recoloured.
     */
    public View carView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final SelectRow curItem = getItem(position);
        CarViewHolder viewHolder;
        // Always inflate a new view for the row
        convertView = mInflater.inflate(R.layout.row_car, null);
        viewHolder = new CarViewHolder();
        viewHolder.rlRow = (RelativeLayout) convertView.findViewById(R.id.rlRow);
        viewHolder.imgRow = (RoundedImageView) convertView.findViewById(R.id.imgRow);
        viewHolder.txtCarName = (CustomTextView) convertView.findViewById(R.id.txtCarName);
        viewHolder.txtComponentNumbers = (CustomTextView) convertView.findViewById(R.id.txtComponentNumbers);
        viewHolder.txtSelectCar = (CustomTextView) convertView.findViewById(R.id.txtSelectCar);


        if (curItem.dNO.equals("0") && curItem.dNOF.equals("0")) {
            viewHolder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_disable));
        }

        // Same two-step asset load as for companies, using the car image name and the default car
        // image.
        try {
            String imgSrc = Utility.getImageName(curItem.name, Statics.CAR) + ".png";
            InputStream imgStream = mContext.getAssets().open("images/" + imgSrc);
            Drawable drawable = Drawable.createFromStream(imgStream, null);
            imgStream.close();
            viewHolder.imgRow.setImageDrawable(drawable);
        } catch (IOException ex) {
            Logger.i("Error in load image from assets " + ex.toString());
            try {
                String imgSrc = Utility.getDefaultImageName(Statics.CAR) + ".png";
                InputStream imgStream = mContext.getAssets().open("images/" + imgSrc);
                Drawable drawable = Drawable.createFromStream(imgStream, null);
                imgStream.close();
                viewHolder.imgRow.setImageDrawable(drawable);
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }

        viewHolder.txtCarName.setText(curItem.name);
        viewHolder.txtComponentNumbers.setText(String.format(mContext.getString(R.string.row_car_x_component), curItem.dNO));
        viewHolder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!curItem.dNO.equals("0") || !curItem.dNOF.equals("0")) {
                    mFragment.selectRow(curItem, position, level + 1, null);
                }
            }
        });

        viewHolder.txtSelectCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!curItem.dNO.equals("0") || !curItem.dNOF.equals("0")) {
                    mFragment.selectRow(curItem, position, level + 1, null);
                }
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Builds a component row whose subtitle and button depend on the counts. dNO "0" shows the
     * orange connect button. A non-zero dNO with dNOF "0" shows the blue select button with the
     * count. When both are non-zero, neither branch runs and the layout's own text and button
     * stay.
     */
    public View componentView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final SelectRow curItem = getItem(position);
        ComponentViewHolder viewHolder;
        // Always inflate a new view for the row
        convertView = mInflater.inflate(R.layout.row_component, null);
        viewHolder = new ComponentViewHolder();
        viewHolder.rlRow = (RelativeLayout) convertView.findViewById(R.id.rlRow);
        viewHolder.txtComponentName = (CustomTextView) convertView.findViewById(R.id.txtComponentName);
        viewHolder.txtComponentNumbers = (CustomTextView) convertView.findViewById(R.id.txtComponentNumbers);
        viewHolder.txtSelect = (CustomTextView) convertView.findViewById(R.id.txtSelect);

        viewHolder.txtComponentName.setText(curItem.name);
        if (curItem.dNO.equals("0")) { //connect to component btn
            viewHolder.txtComponentNumbers.setText(mContext.getString(R.string.row_component_connect_mp_to_component));
            viewHolder.txtSelect.setText(mContext.getString(R.string.row_component_connect));
            viewHolder.txtSelect.setBackgroundColor(mContext.getResources().getColor(R.color.row_connect_button));
            viewHolder.txtSelect.setVisibility(View.VISIBLE);
            // setBackground exists from Jelly Bean on; older releases use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.txtSelect.setBackground(mContext.getResources().getDrawable(R.drawable.row_button_bg_orange));
            } else {
                viewHolder.txtSelect.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.row_button_bg_orange));
            }
        } else if (curItem.dNOF.equals("0")) {//row has access to param
            viewHolder.txtComponentNumbers.setText(String.format(mContext.getString(R.string.row_component_access_to), curItem.dNO));
            viewHolder.txtSelect.setText(mContext.getString(R.string.row_component_select));
            viewHolder.txtSelect.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.txtSelect.setBackground(mContext.getResources().getDrawable(R.drawable.row_button_bg_blue));
            } else {
                viewHolder.txtSelect.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.row_button_bg_blue));
            }
        }
        // Runs after the branches above and overrides them: with dNO "0" and dNOF "0" the connect
        // branch ran first, then this block replaces its text, greys the row and hides the button.
        if (curItem.dNO.equals("0") && curItem.dNOF.equals("0")) {
            viewHolder.txtComponentNumbers.setText(mContext.getString(R.string.row_component_without_access));
            viewHolder.rlRow.setBackgroundColor(Utility.getContext().getResources().getColor(R.color.color_row_background_disable));
            viewHolder.txtSelect.setVisibility(View.GONE);
        }

        viewHolder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with dNO "0" and a non-zero dNOF, e.g. dNOF "2", shows connect and stays
                // tappable.
                if (!curItem.dNO.equals("0") || !curItem.dNOF.equals("0")) {
                    mFragment.selectRow(curItem, position, level + 1, null);
                }
            }
        });

        viewHolder.txtSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!curItem.dNO.equals("0") || !curItem.dNOF.equals("0")) {
                    mFragment.selectRow(curItem, position, level + 1, null);
                }
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Dispatch by level: 1 gives company, 2 gives car, and anything else, such as 0 or 3, gives
     * component.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return level == 1 ? companyView(position, convertView, parent) : level == 2 ? carView(position, convertView, parent) : componentView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * All positions of one adapter share a type because level does not change; the 0, 1, 2 mapping
     * matches the three layouts and stays below getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        return (level == 1 ? 0 : (level == 2 ? 1 : 2));
    }

    // View lookup cache
    public class CompanyViewHolder {

        /**
         * These holders are local to one bind and are never stored in the view tag.
         */
        private RelativeLayout rlRow;
        private RoundedImageView imgRow;
        private CustomTextView txtCompanyName;
        private CustomTextView txtCarNumbers;
        private CustomTextView txtSelectCompany;
    }

    // View lookup cache
    public class CarViewHolder {

        private RelativeLayout rlRow;
        private RoundedImageView imgRow;
        private CustomTextView txtCarName;
        private CustomTextView txtComponentNumbers;
        private CustomTextView txtSelectCar;
    }

    // View lookup cache
    public class ComponentViewHolder {

        private RelativeLayout rlRow;
        private CustomTextView txtComponentName;
        private CustomTextView txtComponentNumbers;
        private CustomTextView txtSelect;
    }
}
