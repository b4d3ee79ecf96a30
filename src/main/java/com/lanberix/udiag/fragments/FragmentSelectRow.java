/*
 * Shows a grid of selectable rows for one step of a diagnostics menu and talks to the hosting
 * ActivityDiagnostics. The activity feeds rows through setArray, which copies them, picks a header
 * by level and builds an AdapterSelectRow. The adapter calls back into selectRow, which records
 * the chosen name and dNO for the next header and sends an ENTER request, while the two back
 * labels send ESC. search filters the kept full copy and rebuilds the adapter at the same level.
 * setArray and search both use the views found by init, so they must run after onCreateView.
 */
package com.lanberix.udiag.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanberix.udiag.R;
import com.lanberix.udiag.activities.ActivityDiagnostics;
import com.lanberix.udiag.adapters.AdapterSelectRow;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Logger;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.DName;
import com.lanberix.udiag.general.models.InitType;
import com.lanberix.udiag.general.models.SelectRow;
import com.lanberix.udiag.requests.Request;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FragmentSelectRow extends Fragment {
    private GridView gv;
    private RelativeLayout rlCarHeaderBG, rlCarHeader, rlComponentHeader;
    private CustomTextView txtCompanyNameHeader, txtCarNumbersHeader, txtComponentNumbersHeader, txtCarNameHeader,
            txtPreviousList, txtCompanyList;
    private ImageView imgCompanyHeader;
    /**
     * Filled by selectRow from the chosen row and shown by the next setArray call in the car or
     * component header; both fields are public, so they can be read and written from outside.
     */
    public String headerName = "";
    public String headerDNO = "";
    private View rootView;
    private AdapterSelectRow adapterSelectRow;
    private ArrayList<SelectRow> selectRowArray;
    /**
     * Unfiltered copy of the last rows given to setArray; search always filters from this list,
     * while selectRowArray holds what the grid currently shows.
     */
    private ArrayList<SelectRow> selectRowArrayTemp;
    /**
     * Type passed to every AdapterSelectRow; set by setArray so that search rebuilds the adapter
     * at the same level.
     */
    private int level = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utility.setLanguage(Utility.getLanguage());
        rootView = inflater.inflate(R.layout.fragment_select_row, container, false);
        init();
        return rootView;
    }

    private void init() {
        gv = (GridView) rootView.findViewById(R.id.gv);
        rlCarHeaderBG = (RelativeLayout) rootView.findViewById(R.id.rlCarHeaderBG);
        rlCarHeader = (RelativeLayout) rootView.findViewById(R.id.rlCarHeader);
        rlComponentHeader = (RelativeLayout) rootView.findViewById(R.id.rlComponentHeader);
        txtCompanyNameHeader = (CustomTextView) rootView.findViewById(R.id.txtCompanyNameHeader);
        txtCarNumbersHeader = (CustomTextView) rootView.findViewById(R.id.txtCarNumbersHeader);
        imgCompanyHeader = (ImageView) rootView.findViewById(R.id.imgCompanyHeader);
        txtCarNameHeader = (CustomTextView) rootView.findViewById(R.id.txtCarNameHeader);
        txtComponentNumbersHeader = (CustomTextView) rootView.findViewById(R.id.txtComponentNumbersHeader);
        txtCompanyList = (CustomTextView) rootView.findViewById(R.id.txtCompanyList);
        txtPreviousList = (CustomTextView) rootView.findViewById(R.id.txtPreviousList);
        // Both the company-list and previous-list labels step back one level the same way, through
        // goBack.
        txtCompanyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        txtPreviousList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        // Adds 100 dp of empty space below the last row of the grid, converted to pixels for the
        // screen density.
        gv.setPadding(0, 0, 0, (int) Utility.convertDpToPixel(100.0F));
    }

    /**
     * Replaces the shown rows; the caller's list is copied twice, so later filtering never alters
     * it or the master copy. In SETTING mode both headers hide and the level becomes
     * ActivityDiagnostics.MAX_LEVEL. Otherwise type picks the header: 1 shows none, 2 shows the
     * company name with its car count, and any other value, for example 3, shows the car name with
     * its component count. The header text comes from headerName and headerDNO.
     */
    public void setArray(ArrayList<SelectRow> selectRowArray, int type, String initType) {
        this.selectRowArray = new ArrayList<>();
        selectRowArrayTemp = new ArrayList<>();
        this.selectRowArray.addAll(selectRowArray);
        selectRowArrayTemp.addAll(selectRowArray);
        if (initType.equals(InitType.SETTING)) {
            rlCarHeader.setVisibility(View.GONE);
            rlComponentHeader.setVisibility(View.GONE);
            level = ActivityDiagnostics.MAX_LEVEL;
            // type is overwritten so the adapter below gets the same level that search will use.
            type = level;
        } else {
            level = type;
            if (type == 1) {
                rlCarHeader.setVisibility(View.GONE);
                rlComponentHeader.setVisibility(View.GONE);
            } else if (type == 2) {
                rlCarHeader.setVisibility(View.VISIBLE);
                rlComponentHeader.setVisibility(View.GONE);
                txtCompanyNameHeader.setText(headerName);
                // headerDNO fills the placeholder of the format string, so a dNO of "12" is
                // substituted into row_company_x_cars.
                txtCarNumbersHeader.setText(String.format(getString(R.string.row_company_x_cars), headerDNO));
            } else {
                rlCarHeader.setVisibility(View.GONE);
                rlComponentHeader.setVisibility(View.VISIBLE);
                txtCarNameHeader.setText(headerName);
                txtComponentNumbersHeader.setText(String.format(getString(R.string.row_car_x_title), headerDNO));
            }
        }
        adapterSelectRow = new AdapterSelectRow(Utility.getContext(), this, this.selectRowArray, type);
        gv.setAdapter(null);
        gv.setAdapter(adapterSelectRow);
    }

    /**
     * Called when a row is picked. headerName and headerDNO are saved first so the next setArray
     * can label its header. When imageTag is non-null, the image at images/<tag> in the assets is
     * drawn into the company header, and the header background takes a colour chosen by position.
     * An IOException is only logged, and the request is still sent.
     */
    public void selectRow(SelectRow selectedRow, int position, int type, String imageTag) {
        headerName = selectedRow.name;
        headerDNO = selectedRow.dNO;
        if (imageTag != null) {
            try {
                InputStream ims = Utility.getContext().getAssets().open("images/" + imageTag);
                Drawable d = Drawable.createFromStream(ims, null);
                ims.close();
                imgCompanyHeader.setImageDrawable(d);
                rlCarHeaderBG.setBackgroundColor(Color.parseColor(Utility.getBackgroundColorForHeader(position)));
            } catch (IOException ex) {
                Logger.i("Error in load image from assets " + ex.toString());
            }
        }
        // The host activity must be an ActivityDiagnostics, or the cast below throws
        // ClassCastException.
        Request request = new Request();
        request.Command.ctype = ActivityDiagnostics.CTYPE;
        request.Command.cstype = ActivityDiagnostics.CSTYPE;
        request.Command.dname = DName.ENTER;
        // The row's int number is sent as text, so row 7 becomes dvalue "7".
        request.Command.dvalue = "" + selectedRow.number;
        ((ActivityDiagnostics) getActivity()).sendRequest(request);
    }

    /**
     * Asks the device to leave the current level by sending ESC with an empty dvalue.
     */
    private void goBack() {
        Request request = new Request();
        request.Command.ctype = ActivityDiagnostics.CTYPE;
        request.Command.cstype = ActivityDiagnostics.CSTYPE;
        request.Command.dname = DName.ESC;
        request.Command.dvalue = "";
        ((ActivityDiagnostics) getActivity()).sendRequest(request);
    }

    /**
     * Filters by substring: rows whose lowercased name contains strSearch are kept in their
     * original order, so "engine" keeps "Engine Control". An empty query restores a fresh copy of
     * the full list. Either way the adapter is rebuilt with level. selectRowArrayTemp must already
     * have been set by setArray.
     */
    public void search(String strSearch) {
        if (strSearch.length() > 0) {
            selectRowArray = new ArrayList<>();
            for (int i = 0; i < selectRowArrayTemp.size(); i++) {
                if (selectRowArrayTemp.get(i).name.toLowerCase().contains(strSearch)) {
                    selectRowArray.add(selectRowArrayTemp.get(i));
                }
            }
            adapterSelectRow = new AdapterSelectRow(Utility.getContext(), this, selectRowArray, level);
            gv.setAdapter(null);
            gv.setAdapter(adapterSelectRow);
        } else {
            selectRowArray = new ArrayList<>();
            selectRowArray.addAll(selectRowArrayTemp);
            adapterSelectRow = new AdapterSelectRow(Utility.getContext(), this, selectRowArray, level);
            gv.setAdapter(null);
            gv.setAdapter(adapterSelectRow);
        }
    }

    /**
     * Portrait shows one column of rows and landscape shows two; callers choose which to apply.
     */
    public void setPortraitNumColumns() {
        gv.setNumColumns(1);
    }

    public void setLandscapeNumColumns() {
        gv.setNumColumns(2);
    }
}
