/*
 * Renders chat lines whose text before the first '~' is a tag that picks the color: STATUS green,
 * CHAT red, INFO yellow, and unknown or missing tags green. The tag and its '~' are removed before
 * display. The chatline layout is inflated when no row view can be reused.
 */
package com.garnorix.battleship;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class DisplayAdapter extends ArrayAdapter<String> {

    public DisplayAdapter(Context context, int textViewResourceId )
    {
        super( context, textViewResourceId );
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.chatline,null);
        }
        // A row whose view is not a TextView is returned without styling.
        if (convertView instanceof TextView)
        {
            TextView tv = ( TextView )convertView;
            String line = this.getItem(position);
            //The text before '~' is a message type tag that picks the color
            if(line.indexOf("~") > -1){
            	// Tags are compared exactly and case-sensitively, so "chat~x" falls through to
            	// green.
            	if(line.substring(0, line.indexOf("~")).equals("STATUS")){
            		tv.setTextColor(getContext().getResources().getColor(R.color.green));
            	} else if(line.substring(0, line.indexOf("~")).equals("CHAT")){
            		tv.setTextColor(getContext().getResources().getColor(R.color.red));
            	} else if(line.substring(0, line.indexOf("~")).equals("INFO")){
            		tv.setTextColor(getContext().getResources().getColor(R.color.yellow));
            	} else {
            		tv.setTextColor(getContext().getResources().getColor(R.color.green));
            	}
            } else {
            	tv.setTextColor(getContext().getResources().getColor(R.color.green));
            }
            	
            // With no '~', indexOf gives -1 and substring(0) shows the whole line; "CHAT~hi" shows
            // "hi".
            tv.setText(line.substring(line.indexOf("~") + 1));
        }
        return convertView;
    }
}
