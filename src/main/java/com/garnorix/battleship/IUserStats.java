/*
 * Pages user statistics from a web service into a list screen. The inner adapter keeps the rows
 * and an offset equal to the number of records received so far. initialize fetches from offset 0,
 * and each time scrolling stops getNext fetches from the current offset. Each fetch runs in an
 * AsyncTask: in the background it parses the JSON reply with Gson into UserStatRecord objects, and
 * on the UI thread it appends them, advances the offset, dismisses the shared progress dialog and
 * redraws the list. A fetch is started only when no task is running.
 */
package com.garnorix.battleship;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IUserStats extends ListActivity implements AbsListView.OnScrollListener 
{
	private InetStatsAdapter adapter;
	/**
	 * Shared by initialize, getNext and onPostExecute. It is null until initialize first runs, and
	 * getNext depends on that having happened.
	 */
	private ProgressDialog m_ProgressDialog = null; 
	private static PreferenceProvider pp;
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	pp = new PreferenceProvider(this.getApplicationContext());
        // The full-screen flag is applied unless the "hidestatus" preference is false. It defaults
        // to true.
        if (pp.getBoolean("hidestatus",true))
        {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Result code 0 is RESULT_CANCELED, which the caller receives unless it is changed later.
        setResult(0);
        setContentView(R.layout.iuserstat);
        AdView ad = (AdView)findViewById(R.id.adHighScores);
        ad.setAdListener(new BattleshipAdListener());
        
        // Create a new list of user stat records
        LinkedList<UserStatRecord> statRecords = new LinkedList<UserStatRecord>();
        
        // Create the adapter to convert the array to views
        adapter = new InetStatsAdapter(this,R.layout.iuserstatline, statRecords);
        
        // Attach the adapter to a ListView
        setListAdapter(adapter);
        // The scroll listener is set before the first fetch, so a scroll that ends while that
        // fetch runs is ignored by getNext.
        getListView().setOnScrollListener(this);
        adapter.initialize();
     }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// the dialog belongs to this screen's window
    	if (m_ProgressDialog != null)
    		m_ProgressDialog.dismiss();
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	// Fetch the next page once scrolling stops
    	if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    	{
    		// This fires whenever the list settles, not only at the bottom. The redraw here shows
    		// no new rows yet; those appear when onPostExecute runs.
    		adapter.getNext(20);
    		adapter.notifyDataSetChanged();
    	}
	}

    private class InetStatsAdapter extends ArrayAdapter<UserStatRecord> {
    	/**
    	 * The number of records received so far, sent as the "offset" parameter. It is reset to 0
    	 * only by initialize.
    	 */
    	int offset = 0;
    	public int selectedDateRange=0;
    	/**
    	 * An AsyncTask can execute only once, so a new task replaces this one for each fetch. Its
    	 * status decides whether a new fetch may start.
    	 */
    	DownloadUserStatsTask dst = new DownloadUserStatsTask();
        /**
         * getCount and getView read this list, not the superclass's item list.
         */
        private LinkedList<UserStatRecord> retrievedRecords = new LinkedList<UserStatRecord>();
        WebService webService = new WebService("http://stats.example/jumble/JumbleHighScores.svc/");
        
        public InetStatsAdapter(Context context, int textViewResourceId, LinkedList<UserStatRecord> items) 
        {
        	super(context, textViewResourceId, items);   
            // The displayed list starts out as the one passed in, which is shared with the
            // superclass.
            retrievedRecords = items;
        }
        
        public void initialize()
        {
        	offset=0;
        	// After this point the list the superclass holds is no longer the one displayed, so
        	// all rows come from retrievedRecords.
        	retrievedRecords = new LinkedList<UserStatRecord>();
        	notifyDataSetChanged();
        	
        	// A progress dialog is shown if none exists or the previous one is hidden, so two are
        	// never stacked.
        	if(m_ProgressDialog == null){
			 	m_ProgressDialog = ProgressDialog.show(IUserStats.this, "Please wait...", "Retrieving data...", true);  
        	}
        	else if (!m_ProgressDialog.isShowing())
        	{
        		m_ProgressDialog = ProgressDialog.show(IUserStats.this, "Please wait...", "Retrieving data...", true);
        	}
         
         	Map<String, String> params = new HashMap<String, String>();
         	params.put("offset",Integer.toString(offset));
         	// When a fetch is already running, this request is dropped, not queued.
         	if (dst.getStatus() != AsyncTask.Status.RUNNING)
          	{
         		dst = new DownloadUserStatsTask();
         	 	dst.execute(params);
         	}
        }
        
        public void notifyOfChange()
        {
        	notifyDataSetChanged();
        }
        
        public void getNext(int count)
        {
         	Map<String, String> params = new HashMap<String, String>();
         	params.put("offset",Integer.toString(offset));
         	if (dst.getStatus() != AsyncTask.Status.RUNNING)
          	{
         		// This dereferences m_ProgressDialog, so it must run after initialize has created
         		// the dialog.
         		if (!m_ProgressDialog.isShowing())
            	{
         			m_ProgressDialog = ProgressDialog.show(IUserStats.this, "Please wait...", "Retrieving data ...", true);
            	}
         		dst = new DownloadUserStatsTask();
         	 	dst.execute(params);
         	}
        }

        private class DownloadUserStatsTask extends AsyncTask<Map<String, String>, Integer, LinkedList<UserStatRecord>> 
        {
        	protected LinkedList<UserStatRecord> doInBackground(Map<String, String>... filters)
    		{
    			// A GET of "bstats" whose only parameter is the offset in the map passed to
    			// execute.
    			String response = webService.webGet("bstats", filters[0]);
    			LinkedList<UserStatRecord> receivedRecords = null;
    			try{
    				// The TypeToken gives Gson the generic element type, which a plain List.class
    				// cannot carry.
    				Type collectionType = new TypeToken<List<UserStatRecord>>(){}.getType();
    				Gson gson = new Gson();
    				List<UserStatRecord> records = gson.fromJson(response, collectionType);
    				receivedRecords = new LinkedList<UserStatRecord>(records);
    			}
    			catch(Exception e) {
    			}
    			
				return receivedRecords;
    		}
        	
        	protected void onPostExecute(LinkedList<UserStatRecord> result) 
        	{
	     		if (result==null)
         		{
	     			// a connection error or an answer that is no list: past the end the list is empty
     				m_ProgressDialog.dismiss();
     				Toast.makeText(IUserStats.this, "Unable to retrieve the stats", Toast.LENGTH_SHORT).show();
         		 }
	     		else
	     		{
	     			// The offset advances by the number of rows received. With 20 records at
	     			// offset 0, the next request sends offset 20. A null result leaves it
	     			// unchanged, so the next scroll retries the same page.
	     			offset+=result.size();
	     			retrievedRecords.addAll(result);
         			m_ProgressDialog.dismiss();
     				notifyDataSetChanged();
	     		}
        	}
        	}

        public int getCount() {
            // A null list is counted as zero rows.
            return retrievedRecords != null ? retrievedRecords.size() : 0;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused, and the row layout is inflated only when none is
            // given.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.iuserstatline, null);
            }

            UserStatRecord record = retrievedRecords.get(position);
            // Each text view is filled only if the inflated row layout contains it.
            if (record != null) 
            {
                TextView tvRank = (TextView) view.findViewById(R.id.tvRank);
                TextView tvUsername = (TextView) view.findViewById(R.id.tvUsername);
                TextView tvWins = (TextView) view.findViewById(R.id.tvWins);               
                TextView tvLosses = (TextView) view.findViewById(R.id.tvLosses);
                TextView tvAvgShots = (TextView) view.findViewById(R.id.tvAvgShots);
                TextView tvAvgHits = (TextView) view.findViewById(R.id.tvAvgHits);
                
                if (tvRank != null) {
                	tvRank.setText(record.rank);
                }
                
                if (tvUsername != null) {
                	tvUsername.setText(record.userName);
                }
                
                if (tvWins != null) {
                    tvWins.setText(record.wins);
                }
                
                if (tvLosses != null) {
                    
                	tvLosses.setText(record.losses);
                }
                
                if (tvAvgShots != null) {    
                	tvAvgShots.setText(record.avgShots);
                }
                
                if (tvAvgHits != null) {    
                	tvAvgHits.setText(record.avgHits);
                }
            }

            return view;
        }
    }
}
