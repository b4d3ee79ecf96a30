/*
 * Shows a titled list of configuration rows and, when a row is picked, opens a dialog that steps
 * that setting through requests sent via the hosting ActivityDiagnostics. selectRow sends ENTER
 * with the row position, opens the dialog and wires its controls; the up and down buttons send key
 * events and show a loader, and the next setArray call hides the loader and shows the selected
 * row's new dvalue. The isDialogConfigEscaped flag, shared by the confirm control and the dismiss
 * listener, decides whether closing the dialog also sends ESC.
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
import android.widget.RelativeLayout;

import com.jjoe64.graphview.GraphView;
import com.lanberix.udiag.R;
import com.lanberix.udiag.activities.ActivityDiagnostics;
import com.lanberix.udiag.adapters.AdapterConfigShow;
import com.lanberix.udiag.components.CustomButton;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.ConfigShow;
import com.lanberix.udiag.general.models.DValue;
import com.lanberix.udiag.requests.Request;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;

/*
*   This is the Fragment Class. A Fragment is a piece of an application's user interface or behavior that can be placed in an Activity.
*   This Fragment use to show information when user select one items in Config section.
* */
public class FragmentConfigShow extends Fragment {

    /**
     * Row index given to selectRow; setArray reads the dialog's value from this index of each
     * array it receives while the dialog is showing.
     */
    private int selectedPosition = -1;
    /**
     * True by default so that any dismissal sends ESC; only the confirm control clears it, and the
     * dismiss listener sets it back to true for the next dialog.
     */
    private boolean isDialogConfigEscaped=true;
    private ArrayList<ConfigShow> configShowArray;
    private AdapterConfigShow adapterConfigShow;
    private View rootView;
    private Dialog dialogConfigShow;
    private CustomTextView txtPageTitle, txtTitleNo, txtTitleName, txtTitleValue,txtConfigValue;
    private ListView lv;
    private GraphView graph;
    private RelativeLayout dialogRlLoader;
    private ProgressView dialogProgWait;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {
        //register the default language
        Utility.setLanguage(Utility.getLanguage());
        //inflate the fragment layout
        rootView = inflater.inflate(R.layout.fragment_config_show, parentViewGroup, false);
        // Must run before setArray, which writes to txtPageTitle and lv found here.
        init();
        return rootView;
    }

    private void init() {
        txtPageTitle = (CustomTextView) rootView.findViewById(R.id.txtPageTitle);
        txtTitleNo = (CustomTextView) rootView.findViewById(R.id.txtTitleNo);
        txtTitleName = (CustomTextView) rootView.findViewById(R.id.txtTitleName);
        txtTitleValue = (CustomTextView) rootView.findViewById(R.id.txtTitleValue);
        lv = (ListView) rootView.findViewById(R.id.lv);
    }

    public void setArray(ArrayList<ConfigShow> _array, String title) {
        txtPageTitle.setText(title);
        //check if adapter is not created then create it else just update existing value
        if (adapterConfigShow == null) {
            // The adapter keeps this same list instance, so later calls refill it in place instead
            // of building a new adapter.
            configShowArray = new ArrayList<>();
            configShowArray.addAll(_array);
            adapterConfigShow = new AdapterConfigShow(Utility.getContext(), this, configShowArray);
            lv.setAdapter(adapterConfigShow);
        } else {
            // Clearing and refilling the shared list, then notifying, redraws the rows from the
            // new data.
            configShowArray.clear();
            configShowArray.addAll(_array);
            adapterConfigShow.notifyDataSetChanged();
        }
        //if dialog is open, hide the loader and show the received dvalue
        if(dialogConfigShow != null && dialogConfigShow.isShowing()){
            // A response has arrived, so the loader shown by the up or down button is hidden and
            // the dialog shows the selected row's current value.
            hideDialogLoader();
            txtConfigValue.setText(_array.get(selectedPosition).dvalue);
        }
    }

    public void selectRow(final ConfigShow _item, int _position) {

        Request request = new Request();
        request.Command.ctype = ActivityDiagnostics.CTYPE;
        request.Command.cstype = ActivityDiagnostics.CSTYPE;
        request.Command.dname = "ENTER";
        // The row position goes as a decimal string, e.g. position 3 is sent as "3".
        request.Command.dvalue = _position+"";
        ((ActivityDiagnostics) getActivity()).sendRequest(request);

        // Stored after the request is sent but before the dialog opens, so setArray can find the
        // row once the reply comes.
        selectedPosition = _position;
        //dialog dialogConfigShow
        dialogConfigShow = new Dialog(getActivity());
        dialogConfigShow.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key cancels the dialog, and that dismissal sends ESC, while touches outside it
        // are ignored.
        dialogConfigShow.setCancelable(true);
        dialogConfigShow.setCanceledOnTouchOutside(false);
        dialogConfigShow.setContentView(R.layout.dialog_config_show);
        dialogConfigShow.show();

        //init widgets dialogConfigShow
        txtConfigValue = (CustomTextView) dialogConfigShow.findViewById(R.id.txtConfigValue);
        CustomButton btnUp = (CustomButton) dialogConfigShow.findViewById(R.id.btnUp);
        CustomButton btnDown = (CustomButton) dialogConfigShow.findViewById(R.id.btnDown);
        CustomTextView txtAction1 = (CustomTextView) dialogConfigShow.findViewById(R.id.txtAction1);
        CustomTextView txtAction2 = (CustomTextView) dialogConfigShow.findViewById(R.id.txtAction2);
        dialogRlLoader = (RelativeLayout) dialogConfigShow.findViewById(R.id.rlLoader);
        dialogProgWait = (ProgressView) dialogConfigShow.findViewById(R.id.progWait);

        // Up and down send a key event and show the loader until the next setArray call hides it.
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Request request = new Request();
                request.Command.ctype = ActivityDiagnostics.CTYPE;
                request.Command.cstype = "CONFIGEVENT";
                request.Command.dname = "UPKEY";
                request.Command.dvalue = DValue._255;
                ((ActivityDiagnostics) getActivity()).sendRequest(request);

                showDialogLoader();
            }
        });

        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Request request = new Request();
                request.Command.ctype = ActivityDiagnostics.CTYPE;
                request.Command.cstype = "CONFIGEVENT";
                request.Command.dname = "DOWNKEY";
                request.Command.dvalue = DValue._255;
                ((ActivityDiagnostics) getActivity()).sendRequest(request);

                showDialogLoader();
            }
        });

        // Confirm sends ENTER and clears the flag before dismissing, so the dismiss listener skips
        // ESC.
        txtAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //confirmed, so no ESC is sent when the dialog is dismissed
                isDialogConfigEscaped = false;

                Request request = new Request();
                request.Command.ctype = ActivityDiagnostics.CTYPE;
                request.Command.cstype = ActivityDiagnostics.CSTYPE;
                request.Command.dname = "ENTER";
                request.Command.dvalue = DValue._255;
                ((ActivityDiagnostics) getActivity()).sendRequest(request);

                dialogConfigShow.dismiss();
            }
        });

        // Cancel only dismisses, leaving the flag true, so the dismiss listener sends ESC.
        txtAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfigShow.dismiss();
            }
        });

        // Runs for every way the dialog closes, including the back key.
        dialogConfigShow.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(isDialogConfigEscaped){
                    Request request = new Request();
                    request.Command.ctype = ActivityDiagnostics.CTYPE;
                    request.Command.cstype = ActivityDiagnostics.CSTYPE;
                    request.Command.dname = "ESC";
                    request.Command.dvalue = DValue._255;
                    ((ActivityDiagnostics) getActivity()).sendRequest(request);
                }

                // Reset so the next dialog opened by selectRow starts out sending ESC on close.
                isDialogConfigEscaped=true;
            }
        });
    }

    //display processing dialog
    private void showDialogLoader() {
        // Both the overlay layout and the progress view are toggled together here and in
        // hideDialogLoader.
        dialogRlLoader.setVisibility(View.VISIBLE);
        dialogProgWait.setVisibility(View.VISIBLE);
    }

    //hide processing dialog
    private void hideDialogLoader() {
        dialogRlLoader.setVisibility(View.GONE);
        dialogProgWait.setVisibility(View.GONE);
    }


}
