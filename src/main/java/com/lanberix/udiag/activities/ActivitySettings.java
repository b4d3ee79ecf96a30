/*
 * Shows the settings screen, where the user picks the interface language and the communication
 * mode, both stored through Utility getters and setters. onCreate applies the stored language,
 * wires the back button and both rows to onClick, and labels each row with its current choice.
 * onClick finishes the activity for back, or opens a small dialog whose two options store a new
 * value. A language choice raises ActivityMain.refreshPageForChangeLanguage and recreates this
 * screen, while a mode choice only rewrites the row label in place.
 */
package com.lanberix.udiag.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Utility;

public class ActivitySettings extends AppCompatActivity implements View.OnClickListener
{
    private ImageView imgBack;
    private RelativeLayout rlLanguage, rlCommunication;
    private CustomTextView txtLanguage, txtCommunication;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate and setContentView, so whatever setLanguage applies is in
        // place before any view of this screen is inflated, including after recreate().
        Utility.setLanguage(Utility.getLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        txtLanguage = (CustomTextView) this.findViewById(R.id.txtLanguage);
        txtCommunication = (CustomTextView) this.findViewById(R.id.txtCommunication);
        rlLanguage = (RelativeLayout) this.findViewById(R.id.rlLanguage);
        rlCommunication = (RelativeLayout) this.findViewById(R.id.rlCommunication);
        imgBack.setOnClickListener(this);
        rlLanguage.setOnClickListener(this);
        rlCommunication.setOnClickListener(this);

        // Only "fa" and "en" get a label here; any other stored value leaves the row text as the
        // layout defines it, and the same holds for "WIFI" and "BLUETOOTH" below. Example: stored
        // "en" gives the language title followed by the English name in parentheses.
        if (Utility.getLanguage().equals("fa"))
            txtLanguage.setText(getString(R.string.settings_app_dialog_language_title) + " (" + getString(R.string.settings_app_dialog_language_fa) + ")");
        else if (Utility.getLanguage().equals("en"))
            txtLanguage.setText(getString(R.string.settings_app_dialog_language_title) + " (" + getString(R.string.settings_app_dialog_language_en) + ")");

        if (Utility.getComMode().equals("WIFI"))
            txtCommunication.setText(getString(R.string.settings_app_dialog_communication_title) + " (" + getString(R.string.settings_app_dialog_communication_wifi) + ")");
        else if (Utility.getComMode().equals("BLUETOOTH"))
            txtCommunication.setText(getString(R.string.settings_app_dialog_communication_title) + " (" + getString(R.string.settings_app_dialog_communication_bluetooth) + ")");
    }

    @Override
    public void onClick(View v)
    {
        // Views are matched by identity against the fields set in onCreate, and each branch
        // returns, so one click runs one action.
        if (v == imgBack)
        {
            this.finish();
            return;
        }

        if (v == rlLanguage)
        {
            final Dialog dialog = new Dialog(this);
            // The title feature has to be requested before setContentView, because the platform
            // rejects feature requests once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings_language);
            dialog.show();
            CustomTextView txtTitle = (CustomTextView) dialog.findViewById(R.id.txtTitle);
            CustomTextView txtFa = (CustomTextView) dialog.findViewById(R.id.txtFa);
            CustomTextView txtEn = (CustomTextView) dialog.findViewById(R.id.txtEn);
            txtFa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.setLanguage("fa");
                    dialog.dismiss();
                    // The flag is set before recreate() so the main screen can tell a language
                    // change happened when it next reads it; recreate() then runs onCreate again,
                    // which reapplies the language and rebuilds both labels.
                    ActivityMain.refreshPageForChangeLanguage = true;
                    recreate();
                }
            });
            txtEn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.setLanguage("en");
                    dialog.dismiss();
                    ActivityMain.refreshPageForChangeLanguage = true;
                    recreate();
                }
            });
            return;
        }

        if (v == rlCommunication)
        {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings_communication);
            dialog.show();
            CustomTextView txtTitle = (CustomTextView) dialog.findViewById(R.id.txtTitle);
            CustomTextView txtWifi = (CustomTextView) dialog.findViewById(R.id.txtWifi);
            CustomTextView txtBluetooth = (CustomTextView) dialog.findViewById(R.id.txtBluetooth);
            txtWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The string stored here is the one onCreate compares against, so the label
                    // written now matches what a later onCreate would show; no recreate is needed
                    // since nothing else on this screen depends on the mode.
                    Utility.setComMode("WIFI");
                    txtCommunication.setText(getString(R.string.settings_app_dialog_communication_title) + " (" + getString(R.string.settings_app_dialog_communication_wifi) + ")");
                    dialog.dismiss();
                }
            });
            txtBluetooth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.setComMode("BLUETOOTH");
                    txtCommunication.setText(getString(R.string.settings_app_dialog_communication_title) + " (" + getString(R.string.settings_app_dialog_communication_bluetooth) + ")");
                    dialog.dismiss();
                }
            });
        }
    }
}
