/*
 * Shows an about screen whose text comes from a bundled asset chosen by the current language, with
 * a back image that closes the screen and a website label that opens an address outside the app.
 * onCreate binds the views, fills the text, then registers this activity as the one click listener
 * for both, and onClick tells the two apart by reference.
 */
package com.lanberix.udiag.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;

import java.io.IOException;

public class ActivityAboutUs extends AppCompatActivity implements View.OnClickListener {
    private ImageView imgBack;
    private CustomTextView txtAbout, txtWebsite;

    private String WEBSITE_ADDRESS = "http://www.vendor.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_us);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        txtAbout = (CustomTextView)findViewById(R.id.txtAbout);
        txtWebsite = (CustomTextView)findViewById(R.id.txtWebsite);

        try {
            // Any language value other than "fa" falls back to the English asset.
            if (Utility.getLanguage().equals("fa"))
                txtAbout.setText(Utility.readTextFileFromAssets(Statics.ABOUT_FA));
            else
                txtAbout.setText(Utility.readTextFileFromAssets(Statics.ABOUT_EN));
        } catch (IOException e) {
            // A failed read leaves the text empty instead of letting the exception stop the screen
            // from opening.
            txtAbout.setText("");
            e.printStackTrace();
        }

        imgBack.setOnClickListener(this);
        txtWebsite.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so only the two views registered in onCreate lead to an
        // action.
        if (v == imgBack) {
            finish();
        }
        else if (v == txtWebsite) {
            // ACTION_VIEW with a parsed URI lets the system choose an app to open the address.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_ADDRESS));
            startActivity(browserIntent);
        }
    }
}
