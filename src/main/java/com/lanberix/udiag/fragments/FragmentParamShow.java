/*
 * Shows a list of parameter rows and, when one is picked, opens a dialog with its unit, range,
 * value and a line graph of values received over time. selectRow opens the dialog, resets the x
 * counter and plots the first point at x = 0. Each later setArray call refreshes the list and,
 * while the dialog is open, updates the dialog text and appends the selected row's value at the
 * next x. Points are plotted only for rows whose UNIT is non-empty, and their MIN, MAX and dvalue
 * must then parse as doubles or Double.parseDouble throws NumberFormatException.
 */
package com.lanberix.udiag.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.lanberix.udiag.R;
import com.lanberix.udiag.adapters.AdapterParamShow;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Logger;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.ParamShow;

import java.util.ArrayList;

/*
*   This is the Fragment Class. A Fragment is a piece of an application's user interface or behavior that can be placed in an Activity.
*   This Fragment use to show information when user select one items in Parameter section.
* */
public class FragmentParamShow extends Fragment {
    /**
     * Row position passed to selectRow. It is used as the index into every array that setArray
     * receives while the graph dialog is showing.
     */
    private int selectedPosition = -1;
    private ArrayList<ParamShow> paramShowArray;
    private AdapterParamShow adapterParamShow;
    private View rootView;
    private CustomTextView txtTitleName, txtTitleValue, txtTitleUnit, txtTitleMin, txtTitleMax;
    private Dialog dialogShowGraph;
    private ListView lv;
    private GraphView graph;
    /**
     * Points collected since the dialog opened; recreated by each selectRow call.
     */
    private ArrayList<DataPoint> dataPointArrayList;
    /**
     * X coordinate of the latest point; selectRow sets it to 0 and each dialog update in setArray
     * adds one.
     */
    private int graphX = 0;
    private CustomTextView txtUnit;
    private CustomTextView txtMin;
    private CustomTextView txtMax;
    private CustomTextView txtValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {
        //register the default language
        Utility.setLanguage(Utility.getLanguage());
        //inflate the fragment layout
        rootView = inflater.inflate(R.layout.fragment_param_show, parentViewGroup, false);
        //initialize main components
        init();
        // init has already filled the view fields, so setArray can be called once this returns.
        return rootView;
    }

    private void init(){
        txtTitleName = (CustomTextView) rootView.findViewById(R.id.txtTitleName);
        txtTitleValue = (CustomTextView) rootView.findViewById(R.id.txtTitleValue);
        txtTitleUnit = (CustomTextView) rootView.findViewById(R.id.txtTitleUnit);
        txtTitleMin = (CustomTextView) rootView.findViewById(R.id.txtTitleMin);
        txtTitleMax = (CustomTextView) rootView.findViewById(R.id.txtTitleMax);
        lv = (ListView) rootView.findViewById(R.id.lv);
    }

    public void setArray(ArrayList<ParamShow> _array){
        //check if adapter is not created then create it else just update existing value
        if(adapterParamShow==null) {
            // The adapter holds this same list, so later calls refill it in place and notify
            // instead of creating a new adapter.
            paramShowArray = new ArrayList<>();
            paramShowArray.addAll(_array);
            adapterParamShow = new AdapterParamShow(Utility.getContext(), this, paramShowArray);
            lv.setAdapter(adapterParamShow);
        }else{
            paramShowArray.clear();
            paramShowArray.addAll(_array);
            adapterParamShow.notifyDataSetChanged();
        }

        //if dialog is open so set received response dvalue to graph min and max
        if(dialogShowGraph != null && dialogShowGraph.isShowing() && selectedPosition<_array.size() && _array.get(selectedPosition).MIN != null) {
            // Reached only while the dialog is showing, the stored position is inside the new
            // array and that row has a MIN, so rows without a range leave the dialog unchanged.
            txtUnit.setText(_array.get(selectedPosition).UNIT);
            txtMin.setText(_array.get(selectedPosition).MIN);
            txtMax.setText(_array.get(selectedPosition).MAX);
            txtValue.setText(_array.get(selectedPosition).dvalue);

            //to show series in graph
            graphX++;
            // With a unit, the Y range follows the row's MIN and MAX and the value is added at the
            // new x, e.g. the first update after selectRow adds (1, value) after the (0, value)
            // point from selectRow.
            if (_array.get(selectedPosition).UNIT != null && !_array.get(selectedPosition).UNIT.isEmpty()) {
                graph.getViewport().setMinY(Double.parseDouble(_array.get(selectedPosition).MIN));
                graph.getViewport().setMaxY(Double.parseDouble(_array.get(selectedPosition).MAX));
                final DataPoint dataPoint = new DataPoint(graphX, Double.parseDouble(_array.get(selectedPosition).dvalue));
                dataPointArrayList.add(dataPoint);
            }
            // Manual X bounds with MaxX equal to graphX keep the newest point at the right edge of
            // the view.
            graph.getViewport().setScalableY(true);
            graph.getViewport().setYAxisBoundsManual(true);
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setMaxX(graphX);
            // The series is rebuilt from every point collected so far and then added to the graph.
            DataPoint[] dataPointArray = new DataPoint[dataPointArrayList.size()];
            DataPoint[] mySeries = dataPointArrayList.toArray(dataPointArray);
            final LineGraphSeries<DataPoint> series = new LineGraphSeries<>(mySeries);
            // Logs each point of the series.
            for (int i=0; i < dataPointArrayList.size() ; i++){
                Logger.i("Salam "+mySeries[i].toString());
            }
            graph.addSeries(series);
        }
    }

    /**
     * Each call starts a fresh dialog, point list and x counter for the chosen row.
     */
    public void selectRow(ParamShow _item, final int _position){

        selectedPosition = _position;
        graphX = 0;
        dialogShowGraph = new Dialog(getActivity());
        dialogShowGraph.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogShowGraph.setCancelable(true);
        // The back key closes the dialog; touches outside it do not.
        dialogShowGraph.setCanceledOnTouchOutside(false);
        dialogShowGraph.setContentView(R.layout.dialog_param_show_graph);
        dialogShowGraph.show();

        //init widgets for user control
        graph = (GraphView)dialogShowGraph.findViewById(R.id.graph);
        txtUnit = (CustomTextView)dialogShowGraph.findViewById(R.id.txtUnit);
        txtMin = (CustomTextView)dialogShowGraph.findViewById(R.id.txtMin);
        txtMax= (CustomTextView)dialogShowGraph.findViewById(R.id.txtMax);
        txtValue = (CustomTextView)dialogShowGraph.findViewById(R.id.txtValue);
        txtUnit.setText(_item.UNIT);
        txtMin.setText(_item.MIN);
        txtMax.setText(_item.MAX);
        txtValue.setText(_item.dvalue);
        // Recreated before the first point so earlier dialogs' points do not carry over.
        dataPointArrayList=new ArrayList<>();
        //to show series in graph
        if(_item.UNIT != null && !_item.UNIT.isEmpty()) {
            // Without a unit no point is added, so the series starts empty.
            graph.getViewport().setMinY(Double.parseDouble(_item.MIN));
            graph.getViewport().setMaxY(Double.parseDouble(_item.MAX));
            graph.getViewport().setYAxisBoundsManual(true);
            final DataPoint dataPoint = new DataPoint(graphX, Double.parseDouble(_item.dvalue));
            dataPointArrayList.add(dataPoint);
        }
        graph.getViewport().setXAxisBoundsManual(true);
        // With graphX at 0 the X axis ends at the single starting point.
        graph.getViewport().setMaxX(graphX);
        DataPoint[] dataPointArray = new DataPoint[dataPointArrayList.size()];
        DataPoint[] mySeries = dataPointArrayList.toArray(dataPointArray);
        final LineGraphSeries<DataPoint> series = new LineGraphSeries<>(mySeries);
        graph.addSeries(series);


        // The listener does nothing, so closing the dialog sends no request.
        dialogShowGraph.setOnDismissListener( new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss (DialogInterface dialog ) {
            }
        });
    }


}
