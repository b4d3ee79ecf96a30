/*
 * Renders each saved Device as a card with its series title, model, complete serial, connection
 * status and two images read from the app's assets, and turns row actions into calls on
 * ActivityMain. A connect button and a pop-up menu (settings, edit, remove) open confirmation
 * dialogs. Confirming connect or settings first sets every device in the shared list to
 * DISCONNECTED, then marks the chosen one CONNECTING, redraws the list, and only then asks the
 * activity to connect. Edit and remove only forward the row position to the activity.
 */
package com.lanberix.udiag.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.lanberix.udiag.R;
import com.lanberix.udiag.activities.ActivityMain;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Logger;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.Device;
import com.lanberix.udiag.general.models.DeviceSeries;
import com.lanberix.udiag.general.models.DeviceStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AdapterMain extends ArrayAdapter<Device> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * This is the same list given to the base adapter. The connect and settings handlers change
     * the status of its elements in place.
     */
    private ArrayList<Device> mObjects;

    public AdapterMain(Context context, ArrayList<Device> objects) {
        super(Utility.getContext(), R.layout.row_main, objects);

        mObjects = objects;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Every call inflates a new row and builds a new holder, ignoring convertView, so no state
        // from an earlier row carries over. The tag is set but not read in this class.
        final Device device = getItem(position);
        View rowView;

        rowView = mInflater.inflate(R.layout.row_main, null);

        final ViewHolder holder = new ViewHolder();
        holder.rlRow = (RelativeLayout) rowView.findViewById(R.id.rlRow);
        holder.imgRow = (ImageView) rowView.findViewById(R.id.imgRow);
        holder.imgHeader = (ImageView) rowView.findViewById(R.id.imgHeader);
        holder.txtDeviceName = (CustomTextView) rowView.findViewById(R.id.txtDeviceName);
        holder.txtDeviceModel = (CustomTextView) rowView.findViewById(R.id.txtDeviceModel);
        holder.txtDeviceSerial = (CustomTextView) rowView.findViewById(R.id.txtDeviceSerial);
        holder.txtStatus = (CustomTextView) rowView.findViewById(R.id.txtStatus);
        holder.txtConnect = (CustomTextView) rowView.findViewById(R.id.txtConnect);
        holder.imgMenu = (ImageView) rowView.findViewById(R.id.imgMenu);
        rowView.setTag(holder);

        // A DISCONNECTED device shows a direct or indirect hint, chosen by whether
        // getConnectionMethod() equals "DIRECT", and a red start button. CONNECTING and CONNECTED
        // devices each show their own texts on an orange button. Any other status leaves the texts
        // and background as the layout defines them.
        if (mObjects.get(position).getStatus() == DeviceStatus.DISCONNECTED) {
            if (mObjects.get(position).getConnectionMethod().equals("DIRECT")) {
                holder.txtStatus.setText(mContext.getString(R.string.row_main_status_direct));
            } else {
                holder.txtStatus.setText(mContext.getString(R.string.row_main_status_indirect));
            }
            holder.txtConnect.setBackgroundDrawable(Utility.getContext().getResources().getDrawable(R.drawable.row_button_bg_red));
            holder.txtConnect.setText(mContext.getString(R.string.row_main_status_start_diagnostics));
        } else if (mObjects.get(position).getStatus() == DeviceStatus.CONNECTING) {
            holder.txtStatus.setText(mContext.getString(R.string.row_main_status_info_connecting));
            holder.txtConnect.setBackgroundDrawable(Utility.getContext().getResources().getDrawable(R.drawable.row_button_bg_orange));
            holder.txtConnect.setText(mContext.getString(R.string.row_main_status_connecting));
        } else if (mObjects.get(position).getStatus() == DeviceStatus.CONNECTED) {
            holder.txtStatus.setText(mContext.getString(R.string.row_main_status_info_connected));
            holder.txtConnect.setBackgroundDrawable(Utility.getContext().getResources().getDrawable(R.drawable.row_button_bg_orange));
            holder.txtConnect.setText(mContext.getString(R.string.row_main_status_connected));
        }

        // PORTABLE and INDUSTRIAL each pick a localized series title. Any other value, including
        // null, shows "---".
        if (mObjects.get(position).getDeviceSeries() == DeviceSeries.PORTABLE) {
            holder.txtDeviceName.setText(Utility.getContext().getString(R.string.device_configuration_title_device_model_portable));
        } else if (mObjects.get(position).getDeviceSeries() == DeviceSeries.INDUSTRIAL) {
            holder.txtDeviceName.setText(Utility.getContext().getString(R.string.device_configuration_title_device_model_industrial));
        } else {
            holder.txtDeviceName.setText("---");
        }

        holder.txtDeviceModel.setText(mObjects.get(position).getModel());
        // The serial text is produced by Utility.getCompleteSerial from the whole device rather
        // than read from one field.
        holder.txtDeviceSerial.setText(Utility.getCompleteSerial(mObjects.get(position)));

        try {
            // The header file name is getImageName(model + "_header", PROFILE_HEADER) followed by
            // ".png", and it is opened under "images/" in the assets. For model M the path is
            // "images/" + getImageName("M_header", PROFILE_HEADER) + ".png". The tag records which
            // name was attempted.
            String userImage = Utility.getImageName(mObjects.get(position).getModel() + "_header", Statics.PROFILE_HEADER) + ".png";
            holder.imgHeader.setTag(userImage);

            InputStream userImageStream = mContext.getAssets().open("images/" + userImage);

            // The stream is closed only after the drawable has been created from it.
            Drawable userImageDrawable = Drawable.createFromStream(userImageStream, null);
            userImageStream.close();
            holder.imgHeader.setImageDrawable(userImageDrawable);
        } catch (IOException ex) {
            // If the model's header asset cannot be opened or read, the PROFILE_HEADER default is
            // tried and its name overwrites the tag. If that also fails, the stack trace is
            // printed and the image view keeps whatever the layout gave it.
            Logger.i("Error in load image from assets " + ex.toString());
            try {
                String userImage = Utility.getDefaultImageName(Statics.PROFILE_HEADER) + ".png";
                holder.imgHeader.setTag(userImage);

                InputStream userImageStream = mContext.getAssets().open("images/" + userImage);

                Drawable userImageDrawable = Drawable.createFromStream(userImageStream, null);
                userImageStream.close();
                holder.imgHeader.setImageDrawable(userImageDrawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // The row image follows the same two-step lookup but uses the bare model name with the
            // PROFILE kind, so it tries getImageName(M, PROFILE) + ".png" before falling back to
            // the PROFILE default.
            String userImage = Utility.getImageName(mObjects.get(position).getModel(), Statics.PROFILE) + ".png";
            holder.imgRow.setTag(userImage);

            InputStream userImageStream = mContext.getAssets().open("images/" + userImage);

            Drawable userImageDrawable = Drawable.createFromStream(userImageStream, null);
            userImageStream.close();
            holder.imgRow.setImageDrawable(userImageDrawable);
        } catch (IOException ex) {
            Logger.i("Error in load image from assets " + ex.toString());
            try {
                String userImage = Utility.getDefaultImageName(Statics.PROFILE) + ".png";
                holder.imgRow.setTag(userImage);

                InputStream userImageStream = mContext.getAssets().open("images/" + userImage);

                Drawable userImageDrawable = Drawable.createFromStream(userImageStream, null);
                userImageStream.close();
                holder.imgRow.setImageDrawable(userImageDrawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        holder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pop-up anchors on the menu icon. The position it acts on is the index this
                // row had when getView built it.
                PopupMenu popup = new PopupMenu(mContext, holder.imgMenu);
                popup.getMenuInflater().inflate(R.menu.main_pop_up_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each case handles one menu entry. The method returns true for any id, so
                        // every item click counts as handled.
                        switch (item.getItemId()) {
                            case R.id.settings:
                                // Settings reuses the turn-on-device confirmation layout. Yes and
                                // No are found in the dialog once setContentView has run, and
                                // their listeners are attached after show.
                                final Dialog settingsDialog = new Dialog(mContext);
                                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                settingsDialog.setContentView(R.layout.dialog_turn_on_device);

                                CustomTextView txtSettingsYes = (CustomTextView) settingsDialog.findViewById(R.id.txtYes);
                                CustomTextView txtSettingsNo = (CustomTextView) settingsDialog.findViewById(R.id.txtNo);

                                settingsDialog.show();

                                txtSettingsYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Yes acts only if the adapter's context is ActivityMain.
                                        // Resetting every device first leaves this one as the only
                                        // CONNECTING entry, and notifyDataSetChanged redraws that
                                        // state before connect(position, "Setting") runs. The
                                        // dialog closes in every case.
                                        if (mContext instanceof ActivityMain) {
                                            for (int i = 0; i < mObjects.size(); i++) {
                                                mObjects.get(i).setStatus(DeviceStatus.DISCONNECTED);
                                            }
                                            mObjects.get(position).setStatus(DeviceStatus.CONNECTING);
                                            notifyDataSetChanged();
                                            ((ActivityMain) mContext).connect(position, "Setting");
                                        }
                                        settingsDialog.dismiss();
                                    }
                                });
                                txtSettingsNo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        settingsDialog.dismiss();
                                    }
                                });
                                break;
                            case R.id.edit:
                                // Edit needs no confirmation and simply passes the position to the
                                // activity.
                                if (mContext instanceof ActivityMain) {
                                    ((ActivityMain) mContext).editProfile(position);
                                }
                                break;
                            case R.id.remove:
                                // Remove asks first through the delete layout. Only Yes calls
                                // removeProfile(position), and only when the context is
                                // ActivityMain.
                                final Dialog removeDialog = new Dialog(mContext);
                                removeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                removeDialog.setContentView(R.layout.dialog_delete);

                                CustomTextView txtRemoveYes = (CustomTextView) removeDialog.findViewById(R.id.txtYes);
                                CustomTextView txtRemoveNo = (CustomTextView) removeDialog.findViewById(R.id.txtNo);

                                removeDialog.show();

                                txtRemoveYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mContext instanceof ActivityMain) {
                                            ((ActivityMain) mContext).removeProfile(position);
                                        }
                                        removeDialog.dismiss();
                                    }
                                });
                                txtRemoveNo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        removeDialog.dismiss();
                                    }
                                });
                                break;
                        }

                        return true;
                    }
                });
                popup.show();
            }
        });

        // The connect button opens the same confirmation whatever the row's current status.
        holder.txtConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog connectDialog = new Dialog(mContext);
                connectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                connectDialog.setContentView(R.layout.dialog_turn_on_device);

                CustomTextView txtConnectYes = (CustomTextView) connectDialog.findViewById(R.id.txtYes);
                CustomTextView txtConnectNo = (CustomTextView) connectDialog.findViewById(R.id.txtNo);

                connectDialog.show();

                txtConnectYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This uses the same reset-then-mark-then-redraw order as the settings
                        // path, but tells the activity the connection is for "Diagnostics".
                        if (mContext instanceof ActivityMain) {
                            for (int i = 0; i < mObjects.size(); i++) {
                                mObjects.get(i).setStatus(DeviceStatus.DISCONNECTED);
                            }
                            mObjects.get(position).setStatus(DeviceStatus.CONNECTING);
                            notifyDataSetChanged();
                            ((ActivityMain) mContext).connect(position, "Diagnostics");
                        }
                        connectDialog.dismiss();
                    }
                });
                txtConnectNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectDialog.dismiss();
                    }
                });
            }
        });

        return rowView;
    }

    /**
     * Holds the views looked up in getView. In this adapter it is created afresh for every row.
     */
    public class ViewHolder {
        private RelativeLayout rlRow;
        private ImageView imgRow;
        private ImageView imgHeader;
        private CustomTextView txtDeviceName;
        private CustomTextView txtDeviceModel;
        private CustomTextView txtDeviceSerial;
        private CustomTextView txtStatus;
        private CustomTextView txtConnect;
        private ImageView imgMenu;
    }

}
