/*
 * Presents a server picker and a bookshelf ID field, and applies changes to the app's global
 * configuration. onCreate snapshots the current service URL and shelf ID before wiring the list,
 * so the Done and back handlers can later tell whether anything changed. Tapping a server row
 * saves its three URLs through Utils.saveDetails and writes them into static fields of
 * PapyrusConst and MBConst at once, then redraws the list so the highlight moves. On leaving, an
 * unchanged setup just finishes, while any change logs the user out, saves the typed ID and ends
 * the process.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

public class BookShelfServersettings extends PapyrusBaseLibraryActivity
{
	private ListView lvBookshelfServer;
	private EditText etbookshelId;
	private Button btndone;
	private TextView buildversion;
	private TextView pickServer;
	private String prevWebServiceUrl;
	private String prevShelfID;
	private String bookshelfId;
	
	private ArrayList<Bookshelf_ServerList> mServerList = new ArrayList<Bookshelf_ServerList>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		setContentView(R.layout.book_shelf_serversettings);
		DisplayUtils.setScreenConfiguration(this);
		init();
		configUI();
		// Taken after configUI has filled the ID field but before any row can be tapped, so these
		// hold the values the screen opened with; finishActivity compares against them.
		prevWebServiceUrl = PapyrusConst.WEBSERVICE_URL;
		prevShelfID = PapyrusConst.BOOK_SHELF_ID;
		// mServerList must be filled before the adapter below is built on that same list.
		initArray();
		lvBookshelfServer.setOnItemClickListener (new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3)
			{
				Bookshelf_ServerList listItem = ((Bookshelf_ServerList) ((Adapter) adapterView.getAdapter()).getItem(position));
				// Picking the server already in use saves nothing and reports RESULT_CANCELED.
				if(PapyrusConst.WEBSERVICE_URL.equals(listItem.url))
				{
					setResult(Activity.RESULT_CANCELED);					
				}
				else
				{
					// Persisted under these keys and also copied into the static fields below, so
					// code running in this process sees the new server immediately.
					Utils.saveDetails(getApplicationContext(), "server", listItem.url);
					Utils.saveDetails(getApplicationContext(), "mblurbService", listItem.mblurbServiceUrl);
					Utils.saveDetails(getApplicationContext(), "mblurbRegister", listItem.mblurbRegisterUrl);
					setResult(Activity.RESULT_OK);
					MBConst.MBLURB_WEBSERVICE_URL = listItem.mblurbServiceUrl;
					MBConst.MBLURB_REGISTER_URL = listItem.mblurbRegisterUrl;
					// WEBSERVICE_URL is set before the redraw that follows because getView
					// highlights the row whose url equals it.
					PapyrusConst.WEBSERVICE_URL = listItem.url;
					((ArrayAdapter<?>) adapterView.getAdapter()).notifyDataSetChanged();
				}
			}
		});
		
		lvBookshelfServer.setAdapter(new ServerListAdapter(getApplicationContext(), R.layout.bookshelf_serverlistitem, mServerList));

		btndone.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finishActivity();
			}
		});
	}

	private void init()
	{
		lvBookshelfServer = (ListView) findViewById(R.id.bookshelf_list);
		etbookshelId = (EditText) findViewById(R.id.bookshelfid);
		btndone = (Button) findViewById(R.id.btndone);
		buildversion = (TextView) findViewById(R.id.buildversion);
		pickServer = (TextView) findViewById(R.id.pickServer);
	}

	private void configUI()
	{
		// Outside debug mode the build label, server list and its heading are hidden, leaving the
		// shelf ID field and the Done button.
		if(!PapyrusConst.IS_DEBUG_MODE)
		{
			buildversion.setVisibility(View.GONE);
			lvBookshelfServer.setVisibility(View.GONE);
			pickServer.setVisibility(View.GONE);
		}

		buildversion.setText(PapyrusConst.BOOKSHELF_RCS_VERSION);
		etbookshelId.setText(PapyrusConst.BOOK_SHELF_ID);
	}

	private void finishActivity()
	{
		// Example: picking Staging, or typing a different ID, makes one comparison false and takes
		// the else branch; leaving both as they were sets result 0, which is RESULT_CANCELED, and
		// just closes.
		if(prevWebServiceUrl.equals(PapyrusConst.WEBSERVICE_URL) && prevShelfID.equals(etbookshelId.getText().toString()))
		{
			setResult(0);
			finish();
		}
		else
		{
			// Logs out and saves the typed ID to shared preferences before the process is killed;
			// nothing after killProcess runs, and static values changed in memory end with the
			// process.
			CustomBookShelfUtils.logoutUser(this);
			bookshelfId = etbookshelId.getText().toString();
			SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, bookshelfId);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finishActivity();
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
	}
	/**
	 * The add order Live, Staging, Dev sets the row order; each entry carries a display name, the
	 * bookshelf service URL and the two mblurb URLs saved on selection.
	 */
	private void initArray()
	{
		mServerList.add(new Bookshelf_ServerList("Live", "http://api.shelfservice.example/Applications/", "https://api.shelfservice.example/", "https://api.shelfservice.example/"));
		mServerList.add(new Bookshelf_ServerList("Staging", "http://stagingapi.shelfservice.example/Applications/", "http://stagingsocial.shelfservice.example:81/", "http://stagingsocial.shelfservice.example:81/"));
		mServerList.add(new Bookshelf_ServerList("Dev", "http://192.168.2.35/Applications/", "http://203.0.113.10:81/", "http://203.0.113.10:81/"));
	}

	class Bookshelf_ServerList
	{
		public String serverName;
		public String url;
		public String mblurbServiceUrl;
		public String mblurbRegisterUrl;
		public Bookshelf_ServerList(String serverName, String url, String mblurbserviceurl, String mblurbregisterurl)
		{
			this.serverName = serverName;
			this.url = url;
			this.mblurbServiceUrl = mblurbserviceurl;
			this.mblurbRegisterUrl = mblurbregisterurl;
		}
	}

	/**
	 * Inflates the given row layout for each server and colours the row of the server in use.
	 */
	public class ServerListAdapter extends ArrayAdapter<Bookshelf_ServerList>
	{
		int resourceid;
		LayoutInflater inflater;
		public ServerListAdapter(Context context, int viewResourceId, List<Bookshelf_ServerList> listItems)
		{
			super(context, viewResourceId, listItems);
			resourceid= viewResourceId;
			inflater = (LayoutInflater) getApplicationContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);

		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when one is passed in and inflates only when none exists.
			if (convertView == null)
			convertView = (LinearLayout) inflater.inflate(resourceid, null);
			synchronized (convertView)
			{
				Bookshelf_ServerList server = getItem(position);
				TextView txtServerName = (TextView) convertView.findViewById(R.id.txtbookshelfservername);
				txtServerName.setText(server.serverName.toString());
				// highlight the server currently in use
				if(PapyrusConst.WEBSERVICE_URL.equals(server.url))
				{
					convertView.setBackgroundColor(Color.parseColor("#FFA500"));
				}
				else
				{
					// Rows are recycled, so rows that are not in use are reset to transparent in
					// case they held the highlight for another position.
					convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				return convertView;
			}
		}
	}

}
