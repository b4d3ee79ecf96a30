/*
 * Lists the files in the saved-images folder in a grid and opens a tapped file in another app.
 * init first fills imageFiles from the folder through getFromSdcard and only then attaches
 * AdapterShowImages, whose count and rows read that list. Each row shows the file name without its
 * extension, and a tap sends an ACTION_VIEW intent with a MIME type guessed from the name. The
 * back button finishes the activity.
 */
package com.lanberix.udiag.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityShowImages extends AppCompatActivity implements View.OnClickListener
{
    private ImageView imgBack;
    private GridView gv;
    private Bitmap[] thumbnails;
    private boolean[] thumbnailsselection;
    private String[] arrPath;
    private int count;
    File[] listFile;
    ArrayList<String> imageFiles = new ArrayList<String>();
    private AdapterShowImages adapterShowImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_images);
        init();
    }

    private void init()
    {
        // The list is filled before the adapter is set, since getCount reads it directly and
        // nothing here notifies the adapter of later changes.
        getFromSdcard();
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        gv = (GridView) this.findViewById(R.id.gv);
        imgBack.setOnClickListener(this);
        adapterShowImage = new AdapterShowImages();
        gv.setAdapter(adapterShowImage);
    }

    @Override
    public void onClick(View v)
    {
        if (v == imgBack)
        {
            this.finish();
            return;
        }
    }

    public void getFromSdcard()
    {
        File file = new File(Statics.SAVED_IMAGES_PATH);
        // If the path is missing or not a folder, imageFiles stays the empty list from its
        // initializer and the grid shows no rows.
        if (file.isDirectory())
        {
            listFile = file.listFiles();
            imageFiles = new ArrayList<>();
            // listFiles gives null when the folder cannot be read, and the list stays empty.
            for (int i = 0; listFile != null && i < listFile.length; i++)
            {
                imageFiles.add(listFile[i].getAbsolutePath());
            }

            // Reverses whatever order listFiles returned; File.listFiles guarantees no order, so
            // the grid order depends on the file system.
            Collections.reverse(imageFiles);
        }
    }

    public class AdapterShowImages extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public AdapterShowImages()
        {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return imageFiles.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself rather than a path; code wanting the file must index
            // imageFiles.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled: a view is inflated only when none is offered, and the ViewHolder
            // in its tag spares repeated findViewById calls.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row_show_image, null);
                holder.rlRow = (RelativeLayout) convertView.findViewById(R.id.rlRow);
                holder.imgRow = (ImageView) convertView.findViewById(R.id.imgRow);
                holder.txtImageName = (CustomTextView) convertView.findViewById(R.id.txtImageName);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Takes the text after the last slash, then the regex drops the last dot and what
            // follows it. Example: "/dir/scan.01.jpg" becomes "scan.01.jpg" and then "scan.01"; a
            // name with no dot is left whole.
            String filename = imageFiles.get(position).substring(imageFiles.get(position).lastIndexOf("/") + 1);
            holder.txtImageName.setText(Utility.convertToEnglishDigits(filename.replaceFirst("[.][^.]+$", "")));
            // The listener is set on every call, not only on inflate, so a recycled row opens the
            // file for its current position.
            holder.rlRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    File f = new File(imageFiles.get(position));
                    // Existence is checked at tap time, so a file removed after the listing is
                    // ignored without any message.
                    if (f.exists())
                    {
                        try
                        {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            // guessContentTypeFromName returns null for an extension it does not
                            // know, which leaves the intent without a type.
                            i.setDataAndType(Uri.fromFile(f), URLConnection.guessContentTypeFromName(Uri.fromFile(f).toString()));
                            startActivity(i);
                        } catch (Exception e)
                        {
                            Toast.makeText(ActivityShowImages.this, getString(R.string.log_could_not_open), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            return convertView;
        }
    }

    class ViewHolder
    {
        ImageView imgRow;
        RelativeLayout rlRow;
        CustomTextView txtImageName;
    }
}
