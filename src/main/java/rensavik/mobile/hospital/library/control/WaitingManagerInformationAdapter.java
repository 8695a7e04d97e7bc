/*
 * List adapter that shows one information string per row in a single text view, reusing recycled
 * rows through a ViewHolder kept in the view's tag.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

class WaitingManagerInformationAdapter extends BaseAdapter {	
	private final JobManager jobManager = JobManager.getInstance();
    private final Context context;
    private final ArrayList<String> list;
    
    public WaitingManagerInformationAdapter(Context c, ArrayList<String> listData) {        
        context = c;
        this.list = listData;
    }
    
    public int getCount() {
        return this.list.size();
    }
    
    public Object getItem(int position) {
        return list.get(position);
    }
    
    /**
     * The position serves as the id.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Inflates a row and applies the font only when no recycled view is given. In either case the
     * text is rebound from the list at this position, so a recycled row never keeps old text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (v == null) {        
        	v = Objects.requireNonNull(vi).inflate(R.layout.listview_item_waiting_manager_information, parent, false);

            ViewGroup mViewGroup	=	v.findViewById(R.id.listView_item_waiting_manager_information);
            jobManager.SetFont(mViewGroup);
            
        	holder = new ViewHolder();
        	holder.tvInformation = v.findViewById(R.id.tv_waiting_manager_information_message);
            
            v.setTag(holder);
        }
        else {
        	holder = (ViewHolder) v.getTag();
        }
        
        holder.tvInformation.setText(list.get(position));
        
        return v;
    }    
    
    /**
     * Holds the row's one text view so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView tvInformation;
    }
}
