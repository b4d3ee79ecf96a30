package com.lanberix.udiag.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanberix.udiag.R;
import com.lanberix.udiag.adapters.AdapterIdenShow;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.IdenShow;

import java.util.ArrayList;

/*
*   This is the Fragment Class. A Fragment is a piece of an application's user interface or behavior that can be placed in an Activity.
*   This Fragment use to show information when user select one items in Iden section.
* */
public class FragmentIdenShow extends Fragment {
    private ArrayList<IdenShow> idenShowArray;
    private AdapterIdenShow adapterIdenShow;
    private View rootView;
    private CustomTextView txtTitleNo, txtTitleCode,txtTitleStatus;
    private ListView lv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {
        //register the default language
        Utility.setLanguage(Utility.getLanguage());
        //inflate the fragment layout
        rootView = inflater.inflate(R.layout.fragment_iden_show, parentViewGroup, false);
        init();
        return rootView;
    }

    /**
     * rootView must already be inflated when this runs.
     */
    private void init(){
        txtTitleNo = (CustomTextView)rootView.findViewById(R.id.txtTitleNo);
        txtTitleCode = (CustomTextView)rootView.findViewById(R.id.txtTitleCode);
        txtTitleStatus = (CustomTextView)rootView.findViewById(R.id.txtTitleStatus);
        lv = (ListView)rootView.findViewById(R.id.lv);
    }

    /**
     * Must run after onCreateView, since lv is set in init. Each call builds a new adapter. The
     * adapter is given _array itself, while idenShowArray keeps a separate copy of the rows.
     */
    public void setArray(ArrayList<IdenShow> _array){
        idenShowArray = new ArrayList<>();
        idenShowArray.addAll(_array);
        adapterIdenShow = new AdapterIdenShow(Utility.getContext(),this,_array);
        lv.setAdapter(adapterIdenShow);
    }

    public void selectRow(IdenShow _item){

    }
}
