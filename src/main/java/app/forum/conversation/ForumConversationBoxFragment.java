/*
 * Shows one forum module's conversations as a paged list that loads more as the user scrolls.
 * ConversationLoadTask asks forumService for page pageIndex + 1 in the background. Its
 * onPostExecute advances pageIndex, then either creates the adapter or appends to it, and drops
 * the loading footer once a page comes back short. The scroll listener, the refresh menu item and
 * a result with request code 8 all start new tasks. Each of them first checks the finished status
 * of the last task, or resets the paging fields. A tapped row is stored in the application
 * selection and reported to the host activity, which must implement
 * OnConversationSelectedListener.
 */
package app.forum.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import api.ApiResponse.ApiResult;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.foooot.en.direct.R;
import util.BackgroundTask;
import util.ViewUtils;
import model.Conversation;
import model.ConversationList;
import model.ForumModule;
import util.ColorUtils;
import util.DateUtils;
import util.DisplayUtils;
import util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	private ApplicationContext appContext;

	/**
	 * Read from the "ARG_MODULE_ID" argument in onActivityCreated. It is used for every service
	 * call and for the sign-in and new-conversation screens.
	 */
	private long moduleId;
	/**
	 * Loading row at the bottom of the list. It is removed once the last page arrives and added
	 * again on refresh.
	 */
	private View footerView;
	ListView listView;
	TextView emptyView;
	OnConversationSelectedListener listener;
	ConversationAdapter adapter;
	/**
	 * Null until the first load starts. A FINISHED status is the gate that lets scrolling or
	 * refresh start the next task.
	 */
	ConversationLoadTask loadTask;
	/**
	 * Index of the last page loaded successfully, so -1 means nothing is loaded yet and the next
	 * request asks for page 0. After two successful loads it is 1, and the next request asks for
	 * page 2.
	 */
	private int pageIndex = -1;
	private int pageSize = 20;
	/**
	 * Cleared when a page returns fewer than pageSize items, for example 13 of 20.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	/**
	 * Module looked up by moduleId; its sign-in state decides where the new-conversation menu item
	 * leads.
	 */
	private ForumModule account;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View v = this.getView();

		try
		{
			// Action bar
			ActionBar actionBar = ((AppCompatActivity) this.getActivity())
				.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			moduleId = getArguments().getLong("ARG_MODULE_ID");
			account = appContext.forumService.getForumModule(moduleId);

			emptyView = (TextView) v.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeHelper.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			else
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			v.setBackgroundColor(getResources().getColor(appContext.themeHelper.isDarkTheme()
					? R.color.main_background_dark : R.color.main_background_light));
			listView = (ListView) v.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Add header
			View header = new View(getActivity());
			// Spacer as tall as the action bar plus 2 dp. It takes list position 0, which is why
			// openConversation subtracts one.
			header.setLayoutParams(new AbsListView.LayoutParams(
								   	AbsListView.LayoutParams.MATCH_PARENT, 
								   	(getActionBarHeight() +  DisplayUtils.dpToPx(appContext, 2))));
			header.setMinimumHeight(getActionBarHeight());
			header.setClickable(true);
			listView.addHeaderView(header);

			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override 
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						openConversation(position);
					}
				});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
										 int visibleItemCount, int totalItemCount) {
						if (!hasMore) {
							return;
						}

						if (visibleItemCount > 0 && totalItemCount > 0) {
							// totalItemCount includes the header and footer rows. For example,
							// first 15, visible 6 and total 21 means the last row is on screen.
							if (firstVisibleItem + visibleItemCount == totalItemCount) {
								// loadTask must be non-null and finished, so a scroll never starts
								// a second task while one is running.
								if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
									loadTask = new ConversationLoadTask();
									loadTask.execute();
								}
							}
						}
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

					}				

				});

			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// If a task already exists, this instance keeps its adapter, so it is reattached
			// instead of reloaded. If that task is still running, its onPostExecute sets the
			// adapter instead.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: start loading page 0.
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}



		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels; getDimensionPixelSize returns the -1
	 * default when the attribute is not defined.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] actionBarSizeAttr = new int[] {
			R.attr.actionBarSize };
		int indexOfAttrActionBarSize = 0;

		TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
		int actionBarHeight = a.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
		// A TypedArray must be recycled after use.
		a.recycle();

		return actionBarHeight;
	}

	private void showProgressBar() {
		try {
			ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
			progress.setVisibility(ProgressBar.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * The progress bar is only hidden by ProgressHideListener when the fade ends. The whole method
	 * is skipped when the fragment has no view.
	 */
	private void fadeOutProgressBar() {
		try {
			if (this.getView() != null) {
				final ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new ProgressHideListener(progress));
				progress.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one passed when the new-conversation screen is started. On result
		// code 1, the list is cleared and reloaded from the first page.
		if (requestCode == 8 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Reset to -1 so the next load fetches page 0 rather than appending, and page on again.
			pageIndex = -1;
			hasMore = true;
			// The footer may have been removed after an earlier last page, so it is added back to
			// show loading.
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(footerView);
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails attachment with a descriptive message when the host does not implement the
			// callback.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
										 + " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			MenuItem newconversationItem = menu.findItem(R.id.menu_new_conversation);
			if (ColorUtils.parseColor(appContext.themeHelper.getTheme().ActionBarBgColor) == Color.WHITE) {
				item.setIcon(R.drawable.refresh);
				ViewUtils.tint(appContext, item, R.color.white);
				newconversationItem.setIcon(R.drawable.pencil_outline);
				ViewUtils.tint(appContext, newconversationItem, R.color.white);
			} else {
				item.setIcon(R.drawable.refresh);
				ViewUtils.tint(appContext, item, R.color.grey600);
				newconversationItem.setIcon(R.drawable.pencil_outline);
				ViewUtils.tint(appContext, newconversationItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new_conversation:
				// Without sign-in, the sign-in screen is opened from the application context and
				// no result is expected. Otherwise the new-conversation screen is started through
				// the activity with request code 8.
				if (!account.isSignedIn())
				{
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(intent);
				}
				else {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					getActivity().startActivityForResult(intent, 8);
				}
				break;
			case R.id.menu_refresh:
				// Ignored while a load is running; otherwise this does the same reset as
				// onActivityResult.
				if (loadTask == null
					|| loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					pageIndex = -1;
					hasMore = true;
					if (listView.getFooterViewsCount() == 0)
						listView.addFooterView(footerView);
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void openConversation(int position) {
		
		// Position 0 is the header spacer, so list position n maps to adapter item n - 1.
		Conversation conversation = adapter.getItem(position - 1);
		// The selection is stored before the listener is called, as the interface contract states.
		appContext.selection.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}

	// Interface for callback
	public interface OnConversationSelectedListener {
		/**
		 * The selected Conversation is also stored in the application's selection before this is called.
		 */
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * ArrayAdapter keeps the passed list as its backing store. Items added later through addAll
	 * are therefore visible through conversations.get in getView.
	 */
	private class ConversationAdapter extends ArrayAdapter<Conversation> {

		private List<Conversation> conversations;
		private ApplicationContext appContext;
		private int layoutResId;
		private LayoutInflater inflater;

		public ConversationAdapter(Context context, int resource,
								   List<Conversation> objects, int cardLayoutResId) {
			super(context, resource, objects);

			appContext = (ApplicationContext) context.getApplicationContext();
			conversations = objects;
			this.layoutResId = cardLayoutResId;
			inflater = (LayoutInflater) appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				ViewHolder holder;
				// Rows are inflated once and their views cached in a ViewHolder tag; recycled rows
				// reuse it.
				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);
					holder = new ViewHolder();
					holder.author = (TextView) convertView
						.findViewById(R.id.conversationauthor);
					holder.time = (TextView) convertView
						.findViewById(R.id.conversationtime);
					holder.title = (TextView) convertView
						.findViewById(R.id.conversationtitle);
					holder.shortContent = (TextView) convertView
						.findViewById(R.id.shortcontent);
					holder.avatar = (SimpleDraweeView) convertView
						.findViewById(R.id.usericon);
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Conversation conversation = conversations.get(position);
				String name = null;
				String iconUrl = null;
				// Participants are keyed by author name; each entry is a map that may hold
				// "icon_url" and a byte array "username", decoded with the platform default
				// charset.
				HashMap participants = conversation.participants;
				if (participants != null) {
					if (participants.containsKey(conversation.author)) {
						HashMap participant = (HashMap) participants.get(conversation.author);
						if (participant.containsKey("icon_url"))
							iconUrl = (String) participant.get("icon_url");
						if (participant.containsKey("username"))
							name = new String((byte[]) participant.get("username"));
					}
					// An empty or absent icon URL falls back to the theme's default avatar.
					if (iconUrl != null && iconUrl.length() > 0) {
						Uri uri = Uri.parse(iconUrl);

						// Passing the row's old controller lets a recycled view reuse it for the
						// new image.
						DraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(uri)
							.setAutoPlayAnimations(true)
							.setOldController(holder.avatar.getController())
							.build();
						holder.avatar.setController(controller);

					} else {
						if (appContext.themeHelper.isDarkTheme()) {
							holder.avatar
								.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatar
								.setImageResource(R.drawable.default_avatar_light);
						}
					}
				} else {
					holder.avatar.setImageResource(appContext.themeHelper.isDarkTheme()
						? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
				}

				// Without a participant username, the raw author string is shown.
				if (name == null) {
					name = conversation.author;
				}

				holder.author.setText(name);
				Date date = conversation.time;
				if (date != null) {
					holder.time.setVisibility(View.VISIBLE);
					// Today's conversations show only the time, older ones show the date, both in
					// the device time zone.
					if (DateUtils.isSameDay(date, new Date())) {
						holder.time.setText(DateUtils.formatTime(appContext, date,
												TimeZone.getDefault()));
					} else {
						holder.time.setText(DateUtils.formatDate(appContext, date,
												TimeZone.getDefault()));
					}
				} else {
					// Blanking the text keeps a recycled row from showing the previous
					// conversation's time.
					holder.time.setVisibility(View.VISIBLE);
					holder.time.setText("");
				}

				if (appContext.themeHelper.isDarkTheme()) {
					holder.title
						.setTextColor(appContext
									  .getResources()
									  .getColor(R.color.theme_dark_title));
					holder.time
						.setTextColor(appContext
									  .getResources()
									  .getColor(R.color.theme_dark_footer));
					holder.author
						.setTextColor(appContext
									  .getResources()
									  .getColor(R.color.theme_dark_footer));
					holder.shortContent
						.setTextColor(appContext
									  .getResources()
									  .getColor(R.color.theme_dark_footer));
				} else {
					holder.title
						.setTextColor(appContext
									  .getResources()
									  .getColor(R.color.theme_light_title));
					holder.time
						.setTextColor(appContext
									  .getResources()
									  .getColor(R.color.theme_light_footer));
					holder.author
						.setTextColor(appContext
									  .getResources()
									  .getColor(R.color.theme_light_footer));
					holder.shortContent
						.setTextColor(appContext
									  .getResources()
									  .getColor(R.color.theme_light_footer));
				}

				String title = conversation.title;
				// A null or empty title hides the title view entirely.
				if (title != null && title.length() > 0) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(conversation.title);
				} else {
					holder.title.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return convertView;
		}
	}

	/**
	 * Loads one page per execution; a new instance is created for each load.
	 */
	private class ConversationLoadTask
		extends BackgroundTask<Void, Void, ApiResult<ConversationList>> {

		@Override
		public void onPreExecute() {
			// Hide empty view and show progress bar
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ApiResult<ConversationList> doInBackground(Void... params) {
			try {
				// This local shadows the field, so the request asks for the next page without
				// changing paging state. The field only advances on success, and a failed load
				// retries the same page.
				int pageIndex = ForumConversationBoxFragment.this.pageIndex + 1;

				ApiResult<ConversationList> result = appContext.forumService.getConversations(
					moduleId, pageIndex, pageSize);
				return result;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Void... unused) {
		}

		@Override
		public void onPostExecute(ApiResult<ConversationList> result) {

			// Results arriving after the fragment is detached are dropped, since getActivity and
			// the views are no longer usable.
			if (!isAdded())
				return;

			// On failure the empty view is shown and the server's message is toasted if it has
			// one, otherwise the standard error string; pageIndex stays unchanged.
			if (result == null || !result.success || result.data == null
				|| result.data.conversations == null
				|| result.data.conversations.size() < 0) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				String rsp = getActivity().getResources().getString(
					R.string.standard_error_message);
				if (result != null && result.message != null
					&& result.message.length() > 0) {
					rsp = result.message;
				}

				Toast.makeText(getActivity(), rsp, Toast.LENGTH_LONG).show();
			} else {
				// Set page
				pageIndex++;

				// Set adapter
				if (adapter == null) {
					// The first successful page creates the adapter with a theme-specific card
					// layout; the returned list becomes its backing list.
					if (appContext.themeHelper.isDarkTheme()) {
						adapter = new ConversationAdapter(
							appContext, R.layout.forum_conversation_box,
							result.data.conversations,
							R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(
							appContext, R.layout.forum_conversation_box,
							result.data.conversations,
							R.layout.forum_conversation_box_card_light);
					}

					listView.setAdapter(adapter);
				} else {
					// Add more
					adapter.addAll(result.data.conversations);
					// The adapter can exist without being set on a list recreated in
					// onActivityCreated.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// Set has more
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				// Check size
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// Select the first item
				if (pageIndex == 0) {
					listView.setSelectionAfterHeaderView();
				}

				// Loading finished
				loading = false;

				// Fade out progress bar
				fadeOutProgressBar();
			}
			fadeOutProgressBar();
		}
	}

	/**
	 * Hides the progress bar when its fade-out animation ends, so it does not stay visible.
	 */
	private class ProgressHideListener implements Animation.AnimationListener {

		ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * Row view cache stored as the convertView tag, avoiding repeated findViewById calls.
	 */
	private class ViewHolder {
		public TextView title;
		public TextView author;
		public SimpleDraweeView avatar;
		public TextView shortContent;
		public TextView time;

	}
}
