/*
 * Shows a list of news entries fetched through ThetaApiConnector on a background task, with each
 * row opening its link through an ACTION_VIEW intent when tapped. drawList chooses between
 * fetching at once and first asking to switch away from the current Wi-Fi network with
 * switchNetworkToGeneralNetwork, after which processAfterNetworkSwitching starts the fetch. The
 * toConnectWifi flag carries that choice between calls. When a fetch yields nothing or is skipped,
 * showNewsList falls back to getPreviousNewsList.
 */
package cn.jalnevo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevo.api.ThetaApiConnector;
import cn.jalnevo.api.ThetaApiException;
import cn.jalnevo.entity.News;
import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.eventlistener.OnOverScrollRefreshListener;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.OverScrollableScrollView;
import cn.jalnevo.view.SimpleProgressDialogFragment;

import java.util.List;

public class NewsActivity extends SettingTabBaseActivity {
	
	/**
	 * True if it is "to connect to Wi-Fi at this time" 
	 */
	private boolean toConnectWifi = true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_news);
		super.onCreate(savedInstanceState);
		
		// rejectTransition is inherited state; when set, the screen closes without building any
		// content.
		if (rejectTransition) {
			finish();
		} else {
			// The inherited notification gets auto-cancel, and the reference is then cleared so
			// this runs once per notification.
			if (notification != null) {
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification = null;
			}
			
			OverScrollableScrollView scrollView = (OverScrollableScrollView)findViewById(R.id.pull_refresh_scrollview);
			// Pulling past the end of the scroll view re-runs drawList, so a refresh follows the
			// same fetch-or-switch choice.
			scrollView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
				
				@Override
				public void onRefresh() {
					drawList();
				}
			});
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		

		// Every notification this app has posted is cleared each time the screen comes to the
		// foreground, not only the one that opened it.
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

	
	@Override
	protected void drawList() {
		// Nothing happens while the network choice dialog is showing, so a refresh cannot start a
		// second switch or fetch while the user is still choosing.
		if (networkListDialog == null || networkListDialog.getDialog() == null || (networkListDialog.getDialog().isShowing() == false)) {
			// False means the previous call asked for a network switch; this call shows the stored
			// list without fetching, and then resets the flag so the next call checks the network
			// again.
			if (toConnectWifi == false) {
				// As does not connect to Wi-Fi If showing the previous list
				showNewsList(null);
				toConnectWifi = true;
			} else if (WifiController.isNeedToSwitchGeneralNetwork(getApplicationContext())) {
				switchNetworkToGeneralNetwork(R.string.text_choose_network_to_get_news);
				toConnectWifi = false;
			} else {
				new UpdateNewsListTask().execute();
			}
		} 
	}
	
	private View.OnClickListener makeOnClickListener(final String uri) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
			}
		};
	}

	
	/**
	 * If the app is not in the foreground, the launch is stored in the shared
	 * onActivityStartListener and runs when it fires; a second call before then replaces the
	 * pending one.
	 */
	public static void startView(final Activity activity) {
		if (isApplicationForeground(activity)) {
			startViewNews(activity);
		} else {
			onActivityStartListener = new OnActivityStartListener() {
				
				@Override
				public void onStartActivity() {
					startViewNews(activity);
				}
			};
		}
	}

	
	private static void startViewNews(final Activity activity) {
		Intent intent = new Intent(activity, NewsActivity.class);
		// Together, SINGLE_TOP and CLEAR_TOP reuse an existing instance of this screen and drop
		// any activities stacked above it, rather than adding a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}


	/**
	* Associating the connection to the Wi-Fi acquired News list at the time of attempting to get a list of news in the handle
	*/
	@Override
	protected void processAfterNetworkSwitching() {
		new UpdateNewsListTask().execute();
	}

	
	/**
	 * A null argument means no fresh list is available, so the stored list is used; if that is
	 * also null or empty, a single "no news" text is shown instead of rows.
	 */
	private void showNewsList(List<News> newsEntityList) {
		LinearLayout layoutNewsList = (LinearLayout)findViewById(R.id.news_list);
		// Old rows are removed first so repeated refreshes do not add duplicates.
		layoutNewsList.removeAllViews();
		
		if (newsEntityList == null) {
			// Previous display lists if not acquired list of news
			newsEntityList = getPreviousNewsList();
		}
		
		if (newsEntityList == null || newsEntityList.size() == 0) {
			TextView text = new TextView(this);
			text.setText(getString(R.string.text_no_news));
			layoutNewsList.addView(text);
		} else {
			LayoutInflater inflater = getLayoutInflater();
			for (News newsEntity : newsEntityList) {
				LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.listlayout_news, null);
				
				TextView textViewTitle = (TextView)layout.findViewById(R.id.news_list_title);
				textViewTitle.setText(newsEntity.getTitle());
				
				TextView textViewPublished = (TextView)layout.findViewById(R.id.news_list_date);
				textViewPublished.setText(newsEntity.getPublished());
				
				layout.setOnClickListener(makeOnClickListener(newsEntity.getLink()));
				
				layoutNewsList.addView(layout);
			}
		}
	}

	
	/**
	* Acquisition and display thread list while displaying a dialog
	*/
	private class UpdateNewsListTask extends AsyncTask<Void, Void, List<News>> {
		/**
		 * Created on the UI thread in onPreExecute and dismissed in onPostExecute once the list is
		 * drawn.
		 */
		SimpleProgressDialogFragment dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = new SimpleProgressDialogFragment();
			dialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
		}
		
		@Override
		protected List<News> doInBackground(Void... params) {
			List<News> newsEntityList = null;
			
			try {
				// A ThetaApiException is only logged; null is returned, which makes showNewsList
				// use the stored list.
				newsEntityList = ThetaApiConnector.news(NewsActivity.this);
			} catch (ThetaApiException e) {
				Log.d(NewsActivity.class.getSimpleName(), "failed to get news rss");
			}
			
			return newsEntityList;
		}
		
		@Override
		protected void onPostExecute(List<News> newsEntityList) {
			showNewsList(newsEntityList);
			// dismissAllowingStateLoss avoids an exception when the task finishes after the
			// activity's state has already been saved.
			dialog.dismissAllowingStateLoss();
		}
	}
}
