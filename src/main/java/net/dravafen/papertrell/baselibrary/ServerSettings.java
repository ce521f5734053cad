/*
 * Lists three servers and lets the user switch the app to one of them. A tap on the row whose
 * address already equals PapyrusConst.WEBSERVICE_URL returns RESULT_CANCELED. Any other row stores
 * its three addresses through Utils.saveDetails under the keys "server", "mblurbService" and
 * "mblurbRegister", copies them into MBConst and PapyrusConst, and returns RESULT_OK. The activity
 * finishes after either choice. The adapter reads the same static address to highlight the current
 * server.
 */
package net.dravafen.papertrell.baselibrary;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class ServerSettings extends Activity{
	private ListView lvServer;
	private ArrayList<ServerList> mServerList = new ArrayList<ServerList>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serverlist);

		DisplayUtils.setScreenConfiguration(this);
		lvServer = (ListView) findViewById(R.id.list);
		// initArray must fill mServerList before the adapter is built below, because the adapter
		// is given that same list.
		initArray();
		lvServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> list, View view,
		                            int pos, long id) {
				ServerList listItem = (ServerList) ((Adapter) list.getAdapter()).getItem(pos);
				// Choosing the server already in use changes nothing and reports cancellation.
				if (PapyrusConst.WEBSERVICE_URL.equals(listItem.url)) {
					setResult(RESULT_CANCELED);
				} else {
					// The three addresses are stored first and then assigned to the static fields
					// that the rest of the app reads.
					Utils.saveDetails(getApplicationContext(),
							"server", listItem.url);
					Utils.saveDetails(getApplicationContext(),
							"mblurbService", listItem.mblurbServiceUrl);
					Utils.saveDetails(getApplicationContext(),
							"mblurbRegister", listItem.mblurbRegisterUrl);
					setResult(RESULT_OK);
					MBConst.MBLURB_WEBSERVICE_URL = listItem.mblurbServiceUrl;
					MBConst.MBLURB_REGISTER_URL = listItem.mblurbRegisterUrl;
					PapyrusConst.WEBSERVICE_URL = listItem.url;
				}
	        	// Runs on both paths, so the screen always closes after one tap.
	        	finish();
		    }
		});

		ServerListAdapter adapter = new ServerListAdapter (
				getApplicationContext(), R.layout.serverlistitem,
				mServerList);
		lvServer.setAdapter(adapter);
	}

	/**
	 * Rows appear in this order: Live at position 0, Staging at 1, Dev at 2.
	 */
	private void initArray()
	{
		mServerList.add(new ServerList("Live", "http://api.publisher.example/Applications/",
				"https://api.publisher.example/",
				"https://api.publisher.example/"));
		mServerList.add(new ServerList("Staging", "http://stagingapi.publisher.example/Applications/",
				"http://staging-social.publisher.example:81/",
				"http://staging-social.publisher.example:81/"));
		mServerList.add(new ServerList("Dev", "http://192.168.2.35/Applications/",
				"http://203.0.113.10:81/",
				"http://203.0.113.10:81/"));
	}

	class ServerList {
		public String serverName;
		public String url;
		public String mblurbServiceUrl;
		public String mblurbRegisterUrl;
		public ServerList (String sName, String url, String mblurbServiceUrl, String mblurbRegisterUrl) {
			this.serverName = sName;
			this.url = url;
			this.mblurbServiceUrl = mblurbServiceUrl;
			this.mblurbRegisterUrl = mblurbRegisterUrl;
		}
	}

	public class ServerListAdapter extends ArrayAdapter<ServerList>
	{
		LayoutInflater inflater;
		int resourceid;

		public ServerListAdapter(Context context, int viewResourceId,List<ServerList> listItems) {
			super(context, viewResourceId, listItems);
			this.resourceid = viewResourceId;
			inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// The cast requires the row layout's root to be a LinearLayout; any other root
				// type throws ClassCastException.
				convertView = (LinearLayout) inflater.inflate(resourceid, null);
			}

			synchronized (convertView) {
				ServerList server = this.getItem(position);
				TextView txtServerName = (TextView) convertView.findViewById(R.id.txtservername);
				txtServerName.setText(server.serverName.toString());
				// The row whose address equals the current web-service address gets an orange
				// background. Other rows are set transparent, which also clears a color left on a
				// reused row.
				if (PapyrusConst.WEBSERVICE_URL.equals(server.url)) {
					convertView.setBackgroundColor(Color.parseColor("#FFA500"));
				} else {
					convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
			}
			return convertView;
		}
	}
}
