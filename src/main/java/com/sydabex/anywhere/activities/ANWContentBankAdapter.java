/*
 * Shows content-bank files in a list, one contentbank_row per file. Each row gets an icon chosen
 * from the file name's extension and the file's title as its text. Any exception while building a
 * row is logged, and null is returned for that row.
 */
package com.sydabex.anywhere.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.models.ANWContentBank;

import java.util.ArrayList;
import java.util.List;

public class ANWContentBankAdapter extends BaseAdapter {

    private static final String TAG = "ANWContentBankAdapter";

    /**
     * This empty list is replaced by the constructor's argument.
     */
    private List<ANWContentBank> contentFiles = new ArrayList<>();
    private LayoutInflater inflater;

    public ANWContentBankAdapter(Context context, List<ANWContentBank> contentFiles) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference, not copied. A null list makes getCount throw.
        this.contentFiles = contentFiles;
    }


    @Override
    public int getCount() {
        return contentFiles.size();
    }

    @Override
    public ANWContentBank getItem(int position) {
        return contentFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Créer la vue si nécessaire
            View view = convertView;
            if (view == null)
                view = inflater.inflate(R.layout.contentbank_row, null);

            // Pointer vers la ligne
            ANWContentBank fileContentBank = getItem(position);
            TextView titleFile = (TextView) view.findViewById(R.id.contentBankFileName);
            ImageView icon = (ImageView) view.findViewById(R.id.contentBankIcon);

            // ICON
            String extension = "";
            // The extension is the text after the last dot, lowercased. "Report.PDF" splits to
            // ["Report", "PDF"], giving "pdf". A name with no dot gives the whole name, usually
            // the default icon. A null name throws and is caught below.
            String[] results = fileContentBank.getFileName().split("\\.");
            extension = results[results.length-1].toLowerCase();
            switch (extension) {
                case "doc":
                case "docx":
                    icon.setImageResource(R.drawable.cb_doc);
                    break;
                case "ppt":
                case "pptx":
                case "xls":
                case "xlsx":
                    // Presentation and spreadsheet extensions share one icon.
                    icon.setImageResource(R.drawable.cb_ppt);
                    break;
                case "txt":
                    icon.setImageResource(R.drawable.cb_txt);
                    break;
                case "pdf":
                    icon.setImageResource(R.drawable.cb_pdf);
                    break;
                case "png":
                    icon.setImageResource(R.drawable.cb_png);
                    break;
                case "gif":
                    icon.setImageResource(R.drawable.cb_gif);
                    break;
                case "jpg":
                    icon.setImageResource(R.drawable.cb_jpg);
                    break;
                // Any extension not listed above, such as "jpeg", gets the default icon.
                default:
                    icon.setImageResource(R.drawable.cb_default);
                    break;
            }


            // TITLE
            titleFile.setText(fileContentBank.getFileTitle());

            return view;
        } catch (Exception ex) {
            // The exception is logged as text, and the method returns null for this row.
            Log.e(TAG, "" + ex);
        }
        return null;
    }
}
