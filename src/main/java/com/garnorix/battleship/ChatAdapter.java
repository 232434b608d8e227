/*
 * Renders user names as colored list rows, inflating the userlist layout when no row view can be
 * reused. Each name is compared case-insensitively with ServiceBChat's userName, pendingInvite and
 * pendingRSVP. A userName match is red, a pending invite or RSVP match is yellow with an
 * instruction line added, and any other name is green.
 */
package com.garnorix.battleship;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ChatAdapter extends ArrayAdapter<String> {

    public ChatAdapter(Context context, int textViewResourceId )
    {
        super( context, textViewResourceId );
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A null convertView means no row can be recycled, so a new one is inflated.
        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.userlist,null);
        }
        // Only TextView rows are styled; any other view is returned untouched.
        if (convertView instanceof TextView)
        {
            TextView tv = ( TextView )convertView;
            String line = this.getItem(position);
            // The checks run in order, so a name equal to both userName and pendingInvite shows
            // red with no hint.
            if (line.equalsIgnoreCase(ServiceBChat.userName)){
                tv.setTextColor(getContext().getResources().getColor(R.color.red));
            } else if (line.equalsIgnoreCase(ServiceBChat.pendingInvite)){
                tv.setTextColor(getContext().getResources().getColor(R.color.yellow));
                // The hint changes only the shown text; the adapter item stays the bare name.
                line += "\nSelect to cancel invite";
            } else if (line.equalsIgnoreCase(ServiceBChat.pendingRSVP)){
                tv.setTextColor(getContext().getResources().getColor(R.color.yellow));
                line += "\nSelect to Accept/Decline invite";
            } else {
                tv.setTextColor(getContext().getResources().getColor(R.color.green));
            }
            tv.setText(line);
        }
        return convertView;
    }
}
