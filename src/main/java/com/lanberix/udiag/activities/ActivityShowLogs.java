/*
 * Lists the files in the saved-logs folder in a grid and opens a tapped one in another app. init
 * loads txtFiles from the folder through getFromSdcard before attaching AdapterShowLogs, which
 * sizes and fills its rows from that list. Each row shows the file name minus its extension, and a
 * tap sends an ACTION_VIEW intent whose MIME type is guessed from the name. The back button closes
 * the screen.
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

public class ActivityShowLogs extends AppCompatActivity implements View.OnClickListener
{
    private ImageView imgBack;
    private GridView gv;
    private Bitmap[] thumbnails;
    private boolean[] thumbnailsselection;
    private String[] arrPath;
    private int count;
    File[] listFile;
    ArrayList<String> txtFiles = new ArrayList<String>();
    private AdapterShowLogs adapterShowLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_logs);
        init();
    }

    private void init()
    {
        // Loading comes first because the adapter reads txtFiles on demand and is never told about
        // changes made after it is attached.
        getFromSdcard();
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        gv = (GridView) this.findViewById(R.id.gv);
        imgBack.setOnClickListener(this);
        adapterShowLogs = new AdapterShowLogs();
        gv.setAdapter(adapterShowLogs);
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
        File file = new File(Statics.SAVED_LOGS_PATH);
        // A missing path or a plain file skips the listing, so txtFiles keeps its empty initial
        // list and no rows appear.
        if (file.isDirectory())
        {
            listFile = file.listFiles();
            txtFiles = new ArrayList<>();
            // listFiles gives null when the folder cannot be read, and the list stays empty.
            for (int i = 0; listFile != null && i < listFile.length; i++)
            {
                txtFiles.add(listFile[i].getAbsolutePath());
            }

            // Reverses the order listFiles happened to return; that order is not specified by
            // File.listFiles, so row order follows the file system.
            Collections.reverse(txtFiles);
        }
    }

    public class AdapterShowLogs extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public AdapterShowLogs()
        {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return txtFiles.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Gives back the position, not the path; the path for a row is txtFiles at that index.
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
            // A fresh row is inflated only when no recycled view is passed in; otherwise its
            // cached ViewHolder is reused from the tag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row_show_logs, null);
                holder.rlRow = (RelativeLayout) convertView.findViewById(R.id.rlRow);
                holder.imgRow = (ImageView) convertView.findViewById(R.id.imgRow);
                holder.txtFileName = (CustomTextView) convertView.findViewById(R.id.txtFileName);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Keeps the part after the last slash, and the regex then strips the final dot and the
            // characters after it. Example: "/logs/trace_2.txt" becomes "trace_2.txt" and then
            // "trace_2".
            String filename = txtFiles.get(position).substring(txtFiles.get(position).lastIndexOf("/") + 1);
            holder.txtFileName.setText(Utility.convertToEnglishDigits(filename.replaceFirst("[.][^.]+$", "")));
            // Reassigned on each call so a recycled row opens the file now at its position, not
            // the one it first showed.
            holder.rlRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    File f = new File(txtFiles.get(position));
                    // The file is looked up again at tap time; if it has been deleted since the
                    // listing, the tap does nothing.
                    if (f.exists())
                    {
                        try
                        {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            // The type comes from the file name alone; an extension unknown to
                            // guessContentTypeFromName yields null, so the intent carries no type.
                            i.setDataAndType(Uri.fromFile(f), URLConnection.guessContentTypeFromName(Uri.fromFile(f).toString()));
                            startActivity(i);
                        } catch (Exception e)
                        {
                            Toast.makeText(ActivityShowLogs.this, getString(R.string.log_could_not_open), Toast.LENGTH_LONG).show();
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
        CustomTextView txtFileName;
    }
}
