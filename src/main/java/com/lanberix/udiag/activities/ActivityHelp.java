/*
 * Fills six help text views from bundled asset files, each chosen by the current language, and
 * lets a back image close the screen. onCreate binds every view first, then loads each section in
 * its own try block, so a failed read empties only that section while the others still show. The
 * back image is the only view given a click listener, and onClick only needs to recognise it.
 */
package com.lanberix.udiag.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;

import java.io.IOException;

public class ActivityHelp extends AppCompatActivity implements View.OnClickListener {
    private ImageView imgBack;
    private CustomTextView txtHelp01, txtHelp02, txtHelp03, txtHelp04, txtHelp05, txtHelp06;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        // These lookups must follow setContentView, since findViewById searches the layout it
        // inflated; all six text fields must be bound before the load blocks below use them.
        imgBack = (ImageView) findViewById(R.id.imgBack);
        txtHelp01 = (CustomTextView)findViewById(R.id.txtHelp01);
        txtHelp02 = (CustomTextView)findViewById(R.id.txtHelp02);
        txtHelp03 = (CustomTextView)findViewById(R.id.txtHelp03);
        txtHelp04 = (CustomTextView)findViewById(R.id.txtHelp04);
        txtHelp05 = (CustomTextView)findViewById(R.id.txtHelp05);
        txtHelp06 = (CustomTextView)findViewById(R.id.txtHelp06);

        try {
            // The language is read again for each section; "fa" selects the _FA asset and any
            // other value the _EN one.
            if (Utility.getLanguage().equals("fa"))
                txtHelp01.setText(Utility.readTextFileFromAssets(Statics.HELP_01_FA));
            else
                txtHelp01.setText(Utility.readTextFileFromAssets(Statics.HELP_01_EN));
        } catch (IOException e) {
            // Clearing just this view and carrying on keeps one unreadable asset from blanking the
            // remaining sections.
            txtHelp01.setText("");
            e.printStackTrace();
        }

        try {
            if (Utility.getLanguage().equals("fa"))
                txtHelp02.setText(Utility.readTextFileFromAssets(Statics.HELP_02_FA));
            else
                txtHelp02.setText(Utility.readTextFileFromAssets(Statics.HELP_02_EN));
        } catch (IOException e) {
            txtHelp02.setText("");
            e.printStackTrace();
        }

        try {
            if (Utility.getLanguage().equals("fa"))
                txtHelp03.setText(Utility.readTextFileFromAssets(Statics.HELP_03_FA));
            else
                txtHelp03.setText(Utility.readTextFileFromAssets(Statics.HELP_03_EN));
        } catch (IOException e) {
            txtHelp03.setText("");
            e.printStackTrace();
        }

        try {
            if (Utility.getLanguage().equals("fa"))
                txtHelp04.setText(Utility.readTextFileFromAssets(Statics.HELP_04_FA));
            else
                txtHelp04.setText(Utility.readTextFileFromAssets(Statics.HELP_04_EN));
        } catch (IOException e) {
            txtHelp04.setText("");
            e.printStackTrace();
        }

        try {
            if (Utility.getLanguage().equals("fa"))
                txtHelp05.setText(Utility.readTextFileFromAssets(Statics.HELP_05_FA));
            else
                txtHelp05.setText(Utility.readTextFileFromAssets(Statics.HELP_05_EN));
        } catch (IOException e) {
            txtHelp05.setText("");
            e.printStackTrace();
        }

        // The sixth section follows the same pattern, so a seventh would need its own view, asset
        // constants and block.
        try {
            if (Utility.getLanguage().equals("fa"))
                txtHelp06.setText(Utility.readTextFileFromAssets(Statics.HELP_06_FA));
            else
                txtHelp06.setText(Utility.readTextFileFromAssets(Statics.HELP_06_EN));
        } catch (IOException e) {
            txtHelp06.setText("");
            e.printStackTrace();
        }

        // Only the back image is registered, so clicks on the text views never reach onClick.
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            // finish ends this activity, which is all the back image does.
            finish();
        }
    }
}
