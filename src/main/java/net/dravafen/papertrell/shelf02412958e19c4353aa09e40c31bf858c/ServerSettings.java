/*
 * Shows a fixed list of backend server environments and lets the user switch the app to one of
 * them. onCreate fills the list through initArray, sets a click handler and binds a
 * ServerListAdapter, which highlights the row whose url equals the current
 * PapyrusConst.WEBSERVICE_URL. Picking a different row saves its three URLs with
 * Utils.saveDetails, updates the static URL fields in PapyrusConst and MBConst, and returns
 * RESULT_OK. Picking the row already in use returns RESULT_CANCELED, and either way the activity
 * finishes.
 */
package net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class ServerSettings extends Activity {

	/**
	 * The order of entries added here is the order of rows on screen.
	 */
	private ArrayList<ServerList> mServerList = new ArrayList<ServerList>();

	private ListView lvServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serverlist);
		DisplayUtils.setScreenConfiguration(this);
		lvServer = (ListView) findViewById(R.id.list);
		// Filled before the adapter is built, so all three entries show on the first layout.
		initArray();
		lvServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int pos,
					long arg3) {

				ServerList listItem = (ServerList) list.getAdapter().getItem(
						pos);

				// Only the main url is compared, so a row whose main url matches counts as current
				// even if its two social URLs differ.
				if (PapyrusConst.WEBSERVICE_URL.equals(listItem.url))
					setResult(RESULT_CANCELED);
				else {

					// The saved keys "server", "mblurbService" and "mblurbRegister" keep the
					// choice for later launches, while the static fields below switch the running
					// process.
					Utils.saveDetails(getApplicationContext(), "server",
							listItem.url);
					Utils.saveDetails(getApplicationContext(), "mblurbService",
							listItem.mblurbServiceUrl);
					Utils.saveDetails(getApplicationContext(), "mblurbRegister",
							listItem.mblurbRegisterUrl);
					// The result is set before finish so the calling activity receives it.
					setResult(RESULT_OK);
					MBConst.MBLURB_WEBSERVICE_URL = listItem.mblurbServiceUrl;
					MBConst.MBLURB_REGISTER_URL = listItem.mblurbRegisterUrl;
					PapyrusConst.WEBSERVICE_URL = listItem.url;

				}
				finish();

			}
		});
		ServerListAdapter adapter = new ServerListAdapter(
				getApplicationContext(), R.layout.serverlistitem, mServerList);
		lvServer.setAdapter(adapter);

	}

	/**
	 * Adds three environments, each with a display name, the main web service base and two social
	 * service bases, which the Live entry gives as the same address.
	 */
	private void initArray() {

		mServerList
				.add(new ServerList(
						"Live",
						"http://api.shelfapp.example/Applications/",
						"https://api.shelfapp.example/",
						"https://api.shelfapp.example/"));
		mServerList
				.add(new ServerList("Staging",
						"http://stagingapi.shelfapp.example/Applications/",
						"http://stagingsocial.shelfapp.example:81/",
						"http://stagingsocial.shelfapp.example:81/"));
		mServerList
				.add(new ServerList("Dev",
						"http://192.168.2.35/Applications/",
						"http://203.0.113.10:81/",
						"http://203.0.113.10:81/"));

	}

	/**
	 * Plain holder for one row; url is the value matched against PapyrusConst.WEBSERVICE_URL both
	 * for highlighting and for the click handler.
	 */
	class ServerList {

		public String serverName;
		public String url;
		public String mblurbServiceUrl;
		public String mblurbRegisterUrl;

		public ServerList(String serverName, String url,
				String mblurbServiceUrL, String mblurbRegisterUrl) {
			super();
			this.serverName = serverName;
			this.url = url;
			this.mblurbServiceUrl = mblurbServiceUrL;
			this.mblurbRegisterUrl = mblurbRegisterUrl;
		}

	}

	public class ServerListAdapter extends ArrayAdapter<ServerList> {
		int resourceid = 0;
		LayoutInflater inflater;

		public ServerListAdapter(Context context, int viewResourceId,
				List<ServerList> listItems) {
			super(context, viewResourceId, listItems);
			// Kept so getView can inflate the same row layout for each new row.
			this.resourceid = viewResourceId;
			inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused as is; only a missing one is inflated.
			if (convertView == null) {
				convertView = (LinearLayout) inflater.inflate(resourceid,
						null);
			}

			synchronized (convertView) {

				final ServerList server = getItem(position);

				final TextView txtServerName = (TextView) convertView
						.findViewById(R.id.txtservername);
				txtServerName.setText(server.serverName.toString());

				// highlight the server currently in use
				if (PapyrusConst.WEBSERVICE_URL.equals(server.url)) {
					// Both branches set a background because a recycled row may still carry the
					// highlight it had at another position.
					convertView.setBackgroundColor(Color.parseColor("#FFA500"));
				} else
					convertView.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));

				return convertView;
			}

		}

	}

}
