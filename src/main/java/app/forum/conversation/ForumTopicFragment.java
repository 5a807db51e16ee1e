/*
 * Shows one forum's topics, or the topics of one other listing chosen by displayMode (subscribed,
 * participated, unread, timeline, started-by, replied-by or search), as a paged list.
 * onActivityCreated reads the arguments, adds the header spacer and the loading footer, wires
 * click and scroll handling, and starts the first LoadTopicsTask. That task fetches page + 1 off
 * the main thread; its onPostExecute turns the Forum and Topic records into ForumItem rows,
 * appends them to TopicListAdapter, advances page, and removes the footer once a short page
 * arrives. Reaching the end of the list starts the next task, but only when loading is false and
 * the previous task has finished. The refresh menu, pull-to-refresh and a successful new-topic
 * result reset page to -1 and reload from the start. The context menu can share a topic, or flip
 * its subscription at once and revert the flag if the request fails.
 */
package app.forum.conversation;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.ForumDisplayMode;
import com.appyet.context.Constants.ScreenName;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.foooot.en.direct.R;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import api.ApiResponse;
import api.ApiResponse.ActionResult;
import api.ApiResponse.ApiResult;
import util.BackgroundTask;
import util.BackgroundTask.TaskStatus;
import helper.ColorAlphaUtils;
import util.ViewUtils;
import model.Forum;
import model.ForumItem;
import model.ForumItem.ItemType;
import model.ForumModule;
import model.Topic;
import util.ColorUtils;
import util.DateUtils;
import util.DisplayUtils;
import util.ErrorLogger;

/**
 * Acts as its own SearchView query and close listener, its own pull-to-refresh listener and its
 * own scroll callback receiver, so those widgets call back into the methods of this class.
 */
public class ForumTopicFragment extends	Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; onRefresh
     * uses it to stop the swipe spinner after a delay.
     */
    public final Handler handler = new Handler();

	/**
	 * userName and userId come from the arguments and are passed to the participated, started-by
	 * and replied-by queries; searchQuery is used only in Search mode.
	 */
	public String userName;
	public String userId;
	public String searchQuery;
	public MenuItem searchMenuItem = null;
	public SearchView searchView;
	/**
	 * Becomes false when a page comes back shorter than pageSize, or after any started-by or
	 * replied-by load, which has no pages; onScroll then stops asking for more. Each reload sets
	 * it back to true.
	 */
	public boolean hasMorePages = true;
	/**
	 * True from onPreExecute until onPostExecute of a load; onScroll refuses to start another load
	 * while it is set.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page that loaded successfully, with -1 meaning none yet. A task requests
	 * page + 1 and only onPostExecute advances this field, so a failed load asks for the same page
	 * again next time. For example, after the first load page is 0 and the next scroll asks for p
	 * = 1.
	 */
	public int page = -1;
	/**
	 * Sent to the service as the page size and compared against the number of topics returned: 20
	 * topics suggest another page exists, while 13 end the paging.
	 */
	public int pageSize = 20;
	public int pageOffset = 0;

    public FloatingActionButton floatButton;

    /**
     * Set in onCreateOptionsMenu to whether the mode is Browse; onActivityCreated and
     * onUpOrCancelMotionEvent read it to decide whether the floating button may appear.
     */
    public boolean showFloatButton = false;

	/**
	 * The current or most recent load. The refresh paths and onScroll check its status before
	 * replacing it, and onActivityCreated uses its presence to tell a recreated view from a first
	 * start.
	 */
	public LoadTopicsTask loadTask;
	public Module module;
	public String forumId;
	/**
	 * Picks which service query doInBackground runs; it is read from the ARG_DISPLAY_MODE
	 * argument.
	 */
	public ForumDisplayMode displayMode;
	public long moduleId;
    public TextView emptyView;
	public ObservableListView listView;

    /**
     * Created on the first successful load and kept for the fragment's lifetime, so a recreated
     * view can be given the same rows again in onActivityCreated.
     */
    public TopicListAdapter adapter;

	public ApplicationContext appContext;

	/**
	 * Number of list header views, either 0 or 1. Subtracted from list positions on item click and
	 * in the context menu.
	 */
	public int headerCount;

	/**
	 * The loading row at the bottom of the list, added while more pages may exist.
	 */
	public View footerView;

    /**
     * An empty spacer row at the top that keeps the first item clear of the overlaid action bar.
     */
    public View headerView;
    /**
     * Non-null only when the host is MainActivity; onUpOrCancelMotionEvent uses it to hide and
     * show the toolbar.
     */
    public MainActivity mainActivity;

	/**
	 * Supplies sign-in state, read-status support, guest-search permission, the access token and
	 * the user profile for the module in moduleId.
	 */
	public ForumModule forumModule;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (R.id.menu_refresh):
			// A refresh is ignored while a load is running; otherwise that load could finish after
			// the reset and append its rows and advance page on top of the new load.
			if (loadTask != null && loadTask.getStatus() != TaskStatus.FINISHED)
				break;
			// Clearing the cached subscriptions makes page 0 of the new load fetch them again
			// through loadSubscriptions.
			if (displayMode == ForumDisplayMode.Subscribed)
				appContext.forumService.clearSubscriptions(moduleId);
			// Emptying the adapter leaves its count at 0, so the new task's onPreExecute shows the
			// full-screen progress bar while both views are hidden.
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(TextView.GONE);
			}
			// Resetting to -1 makes the next load fetch page 0 again, including pinned topics,
			// announcements and subscribed forums, and scrolling pages on again from there.
			page = -1;
			hasMorePages = true;
			// The footer may have been removed after the last page, so it is added back to show
			// loading while paging starts over.
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(footerView);
			loadTask = new LoadTopicsTask();
			loadTask.execute();
			break;
		case (R.id.menu_new_thread):
			// A signed-out user is sent to the sign-in screen instead of the new-topic form; this
			// is started from the application context, so no result comes back.
			if (!forumModule.isSignedIn()) {
				Intent intent = new Intent(appContext,
						ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
				break;
			}
			Intent intent = new Intent(appContext,
					ForumNewTopicActivity.class);
			intent.putExtra("ARG_MODULE_ID", moduleId);
			intent.putExtra("ARG_FORUM_ID", forumId);
			// Request code 4 is matched in onActivityResult, where a result code of 1 triggers a
			// full reload.
			startActivityForResult(intent, 4);
			break;
		}
		// Every path reaches this line, so the return value always comes from the base Fragment
		// even for handled items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDownMotionEvent() {
	}

    /**
     * Resolves the actionBarSize attribute from the activity theme and converts it to pixels,
     * returning -1 when the attribute is missing. It sizes the header spacer and offsets the
     * swipe-refresh spinner.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

	/**
	 * Sets the progress bar to GONE when the fade-out ends. Without it the bar would stay in the
	 * layout after the animation ends, merely invisible. hideProgress attaches one to each fade.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBarView;

		public FadeOutListener(ProgressBar progressBarView) {
			this.progressBarView = progressBarView;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBarView.setVisibility(ProgressBar.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

    /**
     * Returning false leaves text changes to the SearchView's default handling; searches run only
     * on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning false lets the SearchView collapse in its usual way.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById. Forum rows
     * fill only forumIcon and forumNameView, and topic rows fill the rest.
     */
    public class ViewHolder {
        public ImageView forumIcon;
        public TextView forumNameView;

        public TextView titleView;
        public TextView authorView;
        public TextView viewCountView;
        public TextView replyCountView;
        public TextView likeCountView;
        public TextView timeView;
        public TextView contentView;
        public SimpleDraweeView avatarView;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public ImageView subscribeIcon;
        public ImageView firstBreaker;
        public ImageView secondBreaker;
        public ImageView thirdBreaker;
        public ImageView replyIcon;
        public ImageView likeIcon;
        public ImageView viewIcon;
        public TextView forumTitleView;
        public RelativeLayout forumTitleLayout;
    }

	/**
	 * Binds ForumItem rows of two kinds: forum rows, inflated from a theme-specific forum card,
	 * and topic rows, inflated from layoutResId. The resource passed to the base ArrayAdapter is
	 * not used for inflation, because getView inflates its own layouts.
	 */
	public class TopicListAdapter extends ArrayAdapter<ForumItem> {
		public LayoutInflater inflater;
		public ApplicationContext appContext;
        public int layoutResId;

        public TopicListAdapter(Context context, int resource, List<ForumItem> forumItems, int layoutResId) {
            super(context, resource, forumItems);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

				/**
				 * Two kinds of row, forum and topic. Because getItemViewType returns the ItemType
				 * ordinal, a convertView handed back by ListView was built for the same kind, so
				 * its tag holds the matching holder fields.
				 */
				@Override
				public int getViewTypeCount() {
					return 2;
				}

				@Override
				public int getItemViewType(int position) {
					ForumItem fi = adapter.getItem(position);
					return fi.type.ordinal();
				}

        	@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				ViewHolder holder = null;
                if (getItemViewType(position) == ItemType.Forum.ordinal()) {
                    try {
                        if (row == null) {
                            // The dark or light layout is chosen only when a row is first
                            // inflated; a recycled row keeps the layout it was created with.
                            if (appContext.themeHelper.isDarkTheme()) {
                                row = inflater.inflate(
                                        R.layout.forum_browse_item_card_dark,
                                        null, false);
                            } else {
                                row = inflater.inflate(
                                        R.layout.forum_browse_item_card_light,
                                        null, false);
                            }
                            holder = new ViewHolder();
                            holder.forumIcon = (ImageView) row.findViewById(R.id.icon);
                            holder.forumNameView = (TextView) row.findViewById(R.id.title);
                            row.setTag(holder);
                        } else {
                            holder = (ViewHolder) row.getTag();
                        }

                        ForumItem forumItem = adapter.getItem(position);
                        holder.forumNameView.setText(forumItem.forumName);

                        if (appContext.themeHelper.isDarkTheme()) {
                            // A forum is greyed with the footer color only when read status is
                            // supported, the user is signed in and the forum has no new posts. In
                            // every other case it uses the title color, so unread or unknown
                            // entries stand out.
                            if (forumModule.isReadStatusSupported() && forumModule.isSignedIn() && forumItem.newPost == false) {
                                holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                                holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                            } else {
                                holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                                holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                            }
                        } else {
                            if (forumModule.isReadStatusSupported() && forumModule.isSignedIn() && forumItem.newPost == false) {
                                holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                                holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                            } else {
                                holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                                holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                } else {
                    try {
                        if (row == null) {
                            // Topic rows use the layout given to the constructor, which
                            // onPostExecute picks by theme when it creates the adapter.
                            row = inflater.inflate(
                                    layoutResId,
                                    null, false);
                            holder = new ViewHolder();

                            holder.titleView = (TextView) row.findViewById(R.id.topictitle);
                            holder.replyCountView = (TextView) row.findViewById(R.id.reply_num);
                            holder.replyIcon = (ImageView) row.findViewById(R.id.reply_icon);
                            holder.firstBreaker = (ImageView) row.findViewById(R.id.breaker);
                            holder.likeCountView = (TextView) row.findViewById(R.id.like_num);
                            holder.likeIcon = (ImageView) row.findViewById(R.id.like_icon);
                            holder.secondBreaker = (ImageView) row.findViewById(R.id.breaker3);
                            holder.viewCountView = (TextView) row.findViewById(R.id.view_num);
                            holder.viewIcon = (ImageView) row.findViewById(R.id.view_icon);
                            holder.thirdBreaker = (ImageView) row.findViewById(R.id.breaker2);
                            holder.subscribeIcon = (ImageView) row.findViewById(R.id.subscribe_icon);

                            holder.authorView = (TextView) row.findViewById(R.id.topicauthor);
                            holder.contentView = (TextView) row.findViewById(R.id.shortcontent);
                            holder.timeView = (TextView) row.findViewById(R.id.topictime);
                            holder.avatarView = (SimpleDraweeView) row.findViewById(R.id.usericon);
                            holder.stickyIcon = (ImageView) row.findViewById(R.id.topic_sticky);
                            holder.announceIcon = (ImageView) row.findViewById(R.id.topic_ann);
                            holder.closeIcon = (ImageView) row.findViewById(R.id.close);

                            holder.forumTitleLayout = (RelativeLayout) row.findViewById(R.id.forumtitle_lay);
                            holder.forumTitleView = (TextView) row.findViewById(R.id.forumtitle);
                            row.setTag(holder);
                        } else {
                            holder = (ViewHolder) row.getTag();
                        }

                        ForumItem topicItem = adapter.getItem(position);

                        if (appContext.themeHelper.isDarkTheme()) {
                            // The title uses the same read-state rule as forum rows: dimmed only
                            // when the topic is known to have no new posts.
                            if (forumModule.isReadStatusSupported() && forumModule.isSignedIn() && topicItem.newPost == false) {
                                holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            } else {
                                holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            }
                        } else {
                            if (forumModule.isReadStatusSupported() && forumModule.isSignedIn() && topicItem.newPost == false) {
                                holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            } else {
                                holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            }
                        }

                        // The strike-through flag is both set and cleared, because a recycled row
                        // keeps the paint flags of the item it showed before.
                        if (topicItem.deleted) {
                            holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        }

                        holder.titleView.setText(topicItem.title);
                        if (appContext.themeHelper.isDarkTheme()) {
                            holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        }

                        // The author falls back from authorName to postAuthorName to
                        // lastReplyAuthorName. When all three are null the text is set to empty,
                        // which clears any name left over from a recycled row.
                        String userName = topicItem.authorName;
                        if (userName == null)
                            userName = topicItem.postAuthorName;
                        if (userName == null)
                            userName = topicItem.lastReplyAuthorName;
                        if (userName == null) {
                            holder.authorView.setText("");
                        } else {
                            holder.authorView.setText(userName);
                        }

                        // Each count appears only when it is above 0. A zero count hides both the
                        // number and its icon; for likes it also hides the separator before them.
                        if (topicItem.viewCount > 0) {
                            holder.viewCountView.setText(String.valueOf(topicItem.viewCount));
                            holder.viewCountView.setVisibility(TextView.VISIBLE);
                            holder.viewIcon.setVisibility(TextView.VISIBLE);
                        } else {
                            holder.viewCountView.setVisibility(TextView.GONE);
                            holder.viewIcon.setVisibility(TextView.GONE);
                        }

                        if (topicItem.replyCount > 0) {
                            holder.replyCountView.setText(String.valueOf(topicItem.replyCount));
                            holder.replyCountView.setVisibility(TextView.VISIBLE);
                            holder.replyIcon.setVisibility(TextView.VISIBLE);
                        } else {
                            holder.replyCountView.setVisibility(TextView.GONE);
                            holder.replyIcon.setVisibility(TextView.GONE);
                        }

                        if (topicItem.likeCount > 0) {
                            holder.likeCountView.setText(String.valueOf(topicItem.likeCount));
                            holder.likeCountView.setVisibility(TextView.VISIBLE);
                            holder.likeIcon.setVisibility(TextView.VISIBLE);
                            holder.secondBreaker.setVisibility(ImageView.VISIBLE);
                        } else {
                            holder.likeCountView.setVisibility(TextView.GONE);
                            holder.likeIcon.setVisibility(TextView.GONE);
                            holder.secondBreaker.setVisibility(ImageView.GONE);
                        }

                        // The last reply time is preferred over the post time. A date from today
                        // shows as a time of day, and any other date shows as a date, both in the
                        // device's default time zone.
                        Date timeDate = topicItem.lastReplyTime;
                        if (timeDate == null)
                            timeDate = topicItem.postTime;
                        if (timeDate != null) {
                            holder.timeView.setVisibility(TextView.VISIBLE);
                            if (DateUtils.isSameDay(timeDate, new Date())) {
                                holder.timeView.setText(DateUtils.formatTime(appContext,
                                        timeDate, TimeZone.getDefault()));
                            } else {
                                holder.timeView.setText(DateUtils.formatDate(appContext,
                                        timeDate, TimeZone.getDefault()));
                            }
                        } else {
                            // With no date the view stays visible but empty, so it still counts as
                            // visible in the separator tally below.
                            holder.timeView.setVisibility(TextView.VISIBLE);
                            holder.timeView.setText("");
                        }
                        if (topicItem.shortContent != null && topicItem.shortContent.length() > 0) {
                            holder.contentView.setText(topicItem.shortContent);
                            holder.contentView.setVisibility(TextView.VISIBLE);
                        } else {
                            holder.contentView.setVisibility(TextView.GONE);
                        }
                        // The avatar is loaded from iconUrl when one is given; otherwise a bundled
                        // default avatar matching the theme is shown.
                        if (topicItem.iconUrl != null && topicItem.iconUrl.length() > 0) {
                            Uri uri = Uri.parse(topicItem.iconUrl);
                            holder.avatarView.setImageURI(uri);
                        } else {
                            if (appContext.themeHelper.isDarkTheme()) {
                                holder.avatarView
                                        .setImageResource(R.drawable.default_avatar_dark);
                            } else {
                                holder.avatarView
                                        .setImageResource(R.drawable.default_avatar_light);
                            }
                        }

                        if(topicItem.closed) {
                            holder.closeIcon.setVisibility(ImageView.VISIBLE);
                        } else {
                            holder.closeIcon.setVisibility(ImageView.GONE);
                        }

                        if (topicItem.sticky) {
                            holder.stickyIcon.setVisibility(ImageView.VISIBLE);
                        } else {
                            holder.stickyIcon.setVisibility(ImageView.GONE);
                        }

                        if (topicItem.announcement) {
                            holder.announceIcon.setVisibility(ImageView.VISIBLE);
                        } else {
                            holder.announceIcon.setVisibility(ImageView.GONE);
                        }

                        // The separators between reply count, view count and time are reset first,
                        // then chosen by how many of those three are visible. With 3 visible both
                        // show. With 2 visible, for example replies 5, views 0 and a time present,
                        // the second branch hides firstBreaker and shows thirdBreaker. With 0 or 1
                        // visible neither shows.
                        holder.firstBreaker.setVisibility(ImageView.GONE);
                        holder.thirdBreaker.setVisibility(ImageView.GONE);

                        int num = 0;
                        if (holder.replyCountView.getVisibility() == TextView.VISIBLE) num++;
                        if (holder.viewCountView.getVisibility() == TextView.VISIBLE) num++;
                        if (holder.timeView.getVisibility() == TextView.VISIBLE) num++;

                        if (num == 3) {
                            holder.firstBreaker.setVisibility(ImageView.VISIBLE);
                            holder.thirdBreaker.setVisibility(ImageView.VISIBLE);
                        } else if (num == 2) {
                            if(holder.replyCountView.getVisibility() == TextView.VISIBLE && holder.viewCountView.getVisibility() == TextView.VISIBLE && holder.timeView.getVisibility() == TextView.GONE) {
                                holder.firstBreaker.setVisibility(ImageView.VISIBLE);
                                holder.thirdBreaker.setVisibility(ImageView.GONE);
                            } else {
                                holder.firstBreaker.setVisibility(ImageView.GONE);
                                holder.thirdBreaker.setVisibility(ImageView.VISIBLE);
                            }
                        }

                        if (topicItem.subscribed) {
                            holder.subscribeIcon.setVisibility(ImageView.VISIBLE);
                        } else {
                            holder.subscribeIcon.setVisibility(ImageView.GONE);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
				return row;
			}
    }

	/**
	 * Each instance loads one page. doInBackground fills the fields below off the main thread, and
	 * onPostExecute reads them on the main thread to build rows, so a new instance is created for
	 * every page.
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {

		public List<Topic> announcements;
		public List<Topic> topics;
		public List<Topic> pinnedTopics;
		public List<Forum> forums;
        public String errorMessage;
        /**
         * Only the started-by and replied-by branches overwrite this, from their ApiResult; every
         * other mode leaves it true and reports failure only by returning false.
         */
        public boolean succeeded = true;

		@Override
		public void onPreExecute() {
			// The full-screen progress bar appears only while the list is empty; when a later page
			// is appended, the footer row shows the loading state instead.
			loading = true;
			if ((adapter == null) || (adapter.getCount() == 0))
				displayProgress();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// The page to fetch is derived rather than stored. page itself changes only in
				// onPostExecute, so a failed or discarded load leaves it where it was.
				int p = page + 1;

				// The access token and user profile are loaded once per module and skipped when
				// already present.
				if (forumModule.accessToken == null) {
					appContext.forumService.loadAccessToken(moduleId);
				}

				if (forumModule.userProfile == null) {
					// When the service is not yet authorized, the stored key and secret are handed
					// to it first, so the profile load that follows runs with them.
					if (!appContext.forumService.isAuthorized()) {
						String accessToken = appContext.authHelper.getUserKey(forumModule);
						String accessTokenSecret = appContext.authHelper.getUserSecret(forumModule);

						appContext.forumService.storeCredentials(accessToken, accessTokenSecret);
					}

					appContext.forumService.loadUserProfile(moduleId);
				}

                if (displayMode == ForumDisplayMode.Browse) {
                    // Pinned topics (mode "TOP") and announcements (mode "ANN") are fetched only
                    // for page 0; the empty mode string fetches the ordinary topics of every page.
                    if (p == 0) {
					    pinnedTopics = appContext.forumService.getTopics(moduleId, forumId, p, pageSize, "TOP");
					    announcements = appContext.forumService.getTopics(moduleId, forumId, p, pageSize, "ANN");
                    }

					topics = appContext.forumService.getTopics(moduleId, forumId, p, pageSize, "");
                } else if (displayMode == ForumDisplayMode.Subscribed) {
					topics = appContext.forumService.getSubscribedTopics(moduleId, p, pageSize);

                    // Subscribed forums are fetched only for page 0, so they appear once, above
                    // the first page of subscribed topics.
                    if (p == 0) {
                        appContext.forumService.loadSubscriptions(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
				} else if (displayMode == ForumDisplayMode.Participated) {
					topics = appContext.forumService.getParticipatedTopics(moduleId, p, pageSize, userName, userId);
				} else if (displayMode == ForumDisplayMode.Unread) {
					topics = appContext.forumService.getUnreadTopics(moduleId, p, pageSize);
				} else if (displayMode == ForumDisplayMode.Timeline) {
					topics = appContext.forumService.getTimelineTopics(moduleId, p, pageSize);
				} else if (displayMode == ForumDisplayMode.StartedBy) {
					// Started-by and replied-by return one unpaged result with a success flag and
					// message. If that result is null, topics stays null and onPostExecute shows
					// the empty view. hasMorePages is cleared so scrolling never asks again.
					ApiResult<List<Topic>> result = appContext.forumService.getStartedByTopics(moduleId, userName, userId);
                    if(result != null) {
                        topics = result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
					hasMorePages = false;
				} else if (displayMode == ForumDisplayMode.RepliedBy) {
					ApiResult<List<Topic>> result = appContext.forumService.getRepliedByTopics(moduleId, userName, userId);
                    if(result != null) {
                        topics = result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
					hasMorePages = false;
				} else if (displayMode == ForumDisplayMode.Search) {
					topics = appContext.forumService.searchTopics(moduleId, p, pageSize, searchQuery);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// The load has ended, whatever its outcome, so scrolling may ask for a page again.
				loading = false;
				// Once the fragment is detached, no view or resource is touched; loading has
				// already been reset just above.
				if (!isAdded())
					return;

                // The service reported failure. Its message, if any, is shown as a toast, page
                // stays unchanged, and the list or empty view is chosen by whether earlier rows
                // exist.
                if(!succeeded) {
                    if(!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter == null || (adapter.getCount() <= 0)) {
                        // No topics to show
                        emptyView.setVisibility(TextView.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
						emptyView.setVisibility(TextView.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    hideProgress();
                    return;
                }
				if (result != null && result) {
					// forums is only filled in Subscribed mode on page 0. Either list being
					// non-null is enough to go on and build rows; a missing topic list counts as empty.
					if (topics == null && forums == null) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(TextView.VISIBLE);
						hideProgress();
						return;
					}
					// When only forums came back, an empty topic list lets the forum rows still be
					// built below.
					if (topics == null)
						topics = new ArrayList<Topic>();
					// For example, the first successful load moves page from -1 to 0, and the next
					// one moves it to 1.
					page++;

                    // Each entry is inserted at index 0, so the order is reversed and
                    // announcements end up above pinned topics. With pinned [A, B] and
                    // announcements [C], the list becomes [B, A, ...] and then [C, B, A, ...].
                    // Deleted entries are skipped, and the flags are set so the sticky and
                    // announcement icons appear.
                    if (page == 0) {
                        if (pinnedTopics != null && pinnedTopics.size() > 0) {
                            for(Topic t : pinnedTopics) {
                                if(t.deleted)
                                    continue;
                                t.sticky = true;
                                topics.add(0, t);
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for(Topic t : announcements) {
                                if(t.deleted)
                                    continue;
                                t.announcement = true;
                                topics.add(0, t);
                            }
                        }
					}

                    // Forum rows come first and topic rows follow, in the order the topics list
                    // now has. Every Topic field the adapter and the context menu use is copied
                    // into a new ForumItem.
                    List<ForumItem> forumAndTopics = new ArrayList<ForumItem>();
                    if (forums != null && forums.size() > 0) {
                        for (Forum forum : forums) {
                            ForumItem fi = new ForumItem();
                            fi.type = ItemType.Forum;
                            fi.forumId = forum.forumId;
                            fi.forumName = forum.name;
                            fi.forumDescription = forum.description;
                            fi.newPost = forum.newPost;
                            fi.forumLogoUrl = forum.logoUrl;
                            forumAndTopics.add(fi);
                        }
                    }

                    for (Topic topic : topics) {
                        ForumItem fi = new ForumItem();
                        fi.type = ItemType.Topic;
                        fi.forumId = topic.forumId;
                        fi.topicId = topic.topicId;
                        fi.title = topic.title;
                        fi.sticky = topic.sticky;
                        fi.announcement = topic.announcement;
                        fi.closed = topic.closed;
                        fi.deleted = topic.deleted;
                        fi.replyCount = topic.replyCount;
                        fi.newPost = topic.newPost;
                        fi.viewCount = topic.viewCount;
                        fi.authorName = topic.authorName;
                        fi.postAuthorName = topic.postAuthorName;
                        fi.lastReplyAuthorName = topic.lastReplyAuthorName;
                        fi.likeCount = topic.likeCount;
                        fi.lastReplyTime = topic.lastReplyTime;
                        fi.postTime = topic.postTime;
                        fi.shortContent = topic.shortContent;
                        fi.iconUrl = topic.iconUrl;
                        fi.subscribed = topic.subscribed;
                        fi.canSubscribe = topic.canSubscribe;
                        fi.canDelete = topic.canDelete;
                        fi.canClose = topic.canClose;
                        fi.canApprove = topic.canApprove;
                        fi.canStick = topic.canStick;
                        fi.canMove = topic.canMove;
                        fi.canRename = topic.canRename;
                        fi.approved = topic.approved;
                        forumAndTopics.add(fi);
                    }

					// The first successful load creates the adapter and attaches it; later pages
					// are appended with addAll, which makes ArrayAdapter notify the list.
					if (adapter == null) {
                        if (appContext.themeHelper.isDarkTheme()) {
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, forumAndTopics, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, forumAndTopics, R.layout.forum_topic_item_card_light);
                        }
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(forumAndTopics);

						// refresh adapter
						if (listView.getAdapter() == null)
                            listView.setAdapter(adapter);
					}
					// The size counts the pinned topics and announcements added on page 0. For
					// example, 15 ordinary topics plus 5 pinned ones reach 20 and do not end the
					// paging, while 13 topics in total do.
					if (topics.size() < pageSize) {
						hasMorePages = false;
					}

					if (!hasMorePages) {
						listView.removeFooterView(footerView);
					}

					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(TextView.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(TextView.GONE);
					}

                    // After a first page or a reload, the list jumps to the first row below the
                    // header.
                    if (page == 0)
						listView.setSelectionAfterHeaderView();

                    loading = false;
					hideProgress();
				} else {
					// The load threw, so a generic error toast is shown; page is not advanced and
					// the next scroll or refresh retries the same page.
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Rows of earlier pages stay shown.
                    if (adapter == null || adapter.getCount() <= 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(TextView.VISIBLE);
                    }
					hideProgress();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}


	// Topic item click
	public interface OnForumSelectedListener {
		/**
		 * Implemented by the host activity, which opens the selected topic; onAttach enforces this
		 * by casting.
		 */
		void onForumOpened(Long moduleId, String forumId,
				String topicId);
	}

	public OnForumSelectedListener forumListener;

	/**
	 * Finds the progress bar in the fragment's view; if the view is not available, the resulting
	 * exception is logged.
	 */
	public final void displayProgress() {
		try {
			ProgressBar progress = (ProgressBar) getView().findViewById(
					R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented the
		// callback interface. If not, it throws an exception.
		try {
			forumListener = (OnForumSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnForumSelectedListener");
		}
	}

	/**
	 * The appContext captured here is used by every later callback, including LoadTopicsTask and
	 * the adapter, so this must run before onActivityCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle args = getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");
			searchQuery = args.getString("ARG_SEARCH_QUERY");
			module = appContext.moduleService.getModule(moduleId);
            forumModule = this.appContext.forumService.getForumModule(moduleId);


            displayMode = (ForumDisplayMode) args
					.getSerializable("ARG_DISPLAY_MODE");
			if (args.containsKey("ARG_FORUM_ID"))
				forumId = args.getString("ARG_FORUM_ID");
			View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);

            // A spacer header is added only under ForumSearchActivity or MainActivity. Its height
            // is the action bar plus 4 dp under ForumSearchActivity, or plus 54 dp under
            // MainActivity. headerCount becomes 1, so list positions are one more than adapter
            // indexes.
            this.headerCount = 0;
            if((getActivity() instanceof ForumSearchActivity) || (getActivity() instanceof MainActivity)) {
                this.headerCount = 1;

                int height = 0;
                int padding = 4;
                if (getActivity() instanceof MainActivity) {
                    height = 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getActionBarHeight() + DisplayUtils.dpToPx(appContext, height + padding)));
                // The minimum height keeps at least the action bar's height even if the layout
                // params resolve smaller.
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);

                listView.addHeaderView(headerView);
            }

			listView.setScrollViewCallbacks(this);

            floatButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            try {
                // Both colors come from the theme's color string, with a 0.2 alpha adjustment for
                // the pressed color; a parse failure is logged and the button keeps its default
                // colors.
                floatButton.setColorNormal(Color.parseColor(appContext.themeHelper.getTheme().FloatActionButtonBgColor));
                floatButton.setColorPressed(ColorAlphaUtils.adjustAlpha(Color.parseColor(appContext.themeHelper.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // showFloatButton holds the last value set by onCreateOptionsMenu and is false before
            // that first runs; onCreateOptionsMenu shows or hides the button again itself.
            if(showFloatButton) {
                floatButton.setVisibility(View.VISIBLE);
                floatButton.show(false);
            } else {
                floatButton.setVisibility(View.GONE);
                floatButton.hide(false);
            }

            // Does the same as the new-thread menu item: a signed-out user is sent to sign-in, and
            // otherwise the new-topic form opens for this forum with request code 4.
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forumModule.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until a load or the reattach step below decides which one to
            // show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(TextView.GONE);

			registerForContextMenu(listView);

			if (appContext.themeHelper.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// getItemAtPosition takes the raw list position and allows for the header, but
					// the adapter methods need the header subtracted. For example, with
					// headerCount 1 the first row is list position 1 and adapter index 0.
					ForumItem topicItem = (ForumItem) parent.getItemAtPosition(position);
					if(topicItem.type == ItemType.Forum) {
                        onForumClicked(position - headerCount);
                    } else {
                        onTopicClicked(position - headerCount);
                    }
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					// The next page is requested when the last visible row is the last row,
					// counting the header and footer. For example, with a total of 22 rows
					// (header, 20 topics, footer), first visible 15 and visible count 7, the sum
					// is 22 and a load starts. This also needs no load in progress and a finished
					// previous task.
					if (hasMorePages && (visibleItemCount > 0)
                            && (totalItemCount > 0)) {
						if ((firstVisibleItem + visibleItemCount) == totalItemCount
								&& !loading) {
							if ((loadTask != null)
									&& (loadTask.getStatus() == TaskStatus.FINISHED)) {
								loadTask = new LoadTopicsTask();
								loadTask.execute();
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
												 int scrollState) {
				}
			});

			// The footer is added here, before the first load, and removed once a short page
			// arrives. A reload from page 0 adds it back.
			if (hasMorePages) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading,
						listView, false);
				listView.addFooterView(footerView);
			}

			// On a recreated view the existing task is reused rather than restarted. A finished
			// task's rows are reattached here; a task still running attaches the adapter itself in
			// onPostExecute, because the new ListView has none.
			if (loadTask != null) {
				if (loadTask.getStatus() == TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(TextView.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(TextView.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(TextView.VISIBLE);
					}
				}
			} else {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 4) && (resultCode == 1)) {

			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(TextView.GONE);
			}
			page = -1;
			hasMorePages = true;
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(footerView);
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

    /**
     * Opens a forum from a forum row. A forum that is subOnly, or that some forum in the module
     * lists as its parent, is shown as a ForumBrowseFragment. Any other forum gets a new topic
     * list in Browse mode. Both replace a frame in the parent fragment's child manager and go on
     * the back stack.
     */
    public void openForum(Long moduleId, String forumId, String topicId) {
        try {
            ForumModule forumModule = appContext.forumService.getForumModule(moduleId);
            Forum targetForum = appContext.forumService.getForum(moduleId, forumId);
            if (targetForum == null)
                return;

            // Whether the forum has sub-forums
            boolean isChild = false;
            if (!targetForum.subOnly) {
                // Scans every forum of the module for one whose parentId equals forumId; the first
                // match sets isChild and ends the scan.
                for (Forum f : forumModule.forums) {
                    if (f.parentId.equals(forumId)) {
                        isChild = true;
                        break;
                    }
                }
            }

            if ((targetForum.subOnly || isChild) && (topicId != forumId)) {
                ForumBrowseFragment ff = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // The browse fragment takes its arguments under "ForumId" and "ModuleId", unlike
                // the ARG_-prefixed keys this fragment reads.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                ff.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, ff, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                ForumTopicFragment ff = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
                ff.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, ff, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void onForumClicked(int position) {
        try {
            // The position is already an adapter index, because the item click listener subtracted
            // headerCount.
            ForumItem forumItem = adapter.getItem(position);
            openForum(moduleId, forumItem.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

	public final void onTopicClicked(int position) {
		try {
			ForumItem topicItem = adapter.getItem(position);
			if(topicItem == null)
				return;
            if(topicItem.type != ItemType.Topic)
                return;

			// The chosen item is kept in the application context, then the host activity is asked
			// to open the topic.
			appContext.selection.item = topicItem;
			forumListener.onForumOpened(moduleId, topicItem.forumId, topicItem.topicId);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The menu's position is a raw list position, so headerCount is subtracted before the
            // adapter lookup. The subscribe entry is hidden for signed-out users.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumItem topicItem = adapter.getItem(info.position - headerCount);
            String title = topicItem.title;
            if (title != null)
                menu.setHeaderTitle(title);

            this.getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            if(!this.forumModule.isSignedIn()) {
                subscribeMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context item selections are dispatched to every fragment, so only the fragment visible
        // to the user handles them; returning false lets the others try.
        if(this.getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            try {
                if(menuItem.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                } else if(menuItem.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if(menuItem.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if(menuItem.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if(menuItem.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return super.onContextItemSelected(menuItem);
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if(appContext.navigationHelper.getSearchPlacement() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (!forumModule.isSignedIn() && !forumModule.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if(getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();

                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newthreadMenuItem = menu.findItem(R.id.menu_new_thread);
            // New-thread actions, in the menu and on the floating button, exist only when browsing
            // a single forum, because they need forumId.
            newthreadMenuItem.setVisible((this.displayMode == ForumDisplayMode.Browse));

            this.showFloatButton = (this.displayMode == ForumDisplayMode.Browse);
            if(this.showFloatButton) {
                this.floatButton.show(false);
            } else {
                this.floatButton.hide(false);
            }

            // Icons are tinted white when white contrasts with the action bar's background color,
            // and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeHelper.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                ViewUtils.tint(appContext, refreshMenuItem, R.color.white);

                newthreadMenuItem.setIcon(R.drawable.pencil_outline);
                ViewUtils.tint(appContext, newthreadMenuItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                ViewUtils.tint(appContext, refreshMenuItem, R.color.grey600);

                newthreadMenuItem.setIcon(R.drawable.pencil_outline);
                ViewUtils.tint(appContext, newthreadMenuItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // The subscribe entry in the options menu is always hidden; subscription is reached
            // through the context menu.
            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeMenuItem.setVisible(false);
        } catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Connects the SearchView to the host activity's searchable configuration when the search
     * service is available, and routes its submit and close events to this fragment. It expects
     * searchView to be set first, as onCreateOptionsMenu does.
     */
    public final void setupSearchView()
    {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(this.getString(R.string.search));
            SearchManager searchManager =
                    (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the share body with ApiResponse.buildShareText and offers it through a system chooser
     * as plain text, with the title as the subject and also at the top of the body. Errors are
     * logged as well as exceptions.
     */
    public final void shareTopic(int position) {
        try {
            ForumItem topicItem = adapter.getItem(position);
            if (topicItem == null)
                return;
            if(topicItem.type != ItemType.Topic)
                return;

            // Only topic rows can be shared; forum rows and missing items return early.
            String postContent = ApiResponse.buildShareText(forumModule, topicItem.topicId, topicItem.title, topicItem.forumId, topicItem.announcement);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, topicItem.title);
            intent.putExtra(Intent.EXTRA_TEXT, topicItem.title + "\n\n" + postContent);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Fades the progress bar out and relies on FadeOutListener to set it to GONE; nothing happens
     * once the fragment has no view.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutListener(progress));
                progress.startAnimation(fadeOut);
            }
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// Refresh is always enabled here; a refresh during a running load is ignored in
		// onOptionsItemSelected instead.
		refreshItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		appContext.analyticsTracker.trackScreen(ScreenName.FeedArticleView);

        // The activity may supply a search field in its app bar. Tapping it expands the search
        // menu item, and it is visible only when the search placement setting is 2.
        TextView searchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if(searchView != null) {
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if(appContext.navigationHelper.getSearchPlacement() == 2) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll,
			boolean dragging) {
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * A scroll up hides the floating button and, under MainActivity, the toolbar and bottom bar; a
     * scroll down shows them again. The hidden and shown checks keep a repeated gesture from
     * replaying the animations.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if(scrollState == ScrollState.UP) {
            if(showFloatButton) {
                if(!floatButton.isHidden()) {
                    floatButton.hide(true);
                }
            }
        } else if(scrollState == ScrollState.DOWN) {
            if(showFloatButton) {
                if(floatButton.isHidden()) {
                    floatButton.show(true);
                }
            }
        }
        if(mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBar.show();
                }
            }
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        final int startMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        final int endMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);

        // Pushes the spinner down by the action bar height plus 50 dp, which for a 56 px bar at
        // density 1 is 106 px, so it appears below the overlaid toolbar.
        int offset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);

        swipeRefresh.setProgressViewOffset(false,
                startMargin + offset,
                endMargin + offset);

        // Either the list or the empty view can start the pull gesture, so a refresh is also
        // possible when nothing is listed.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeHelper.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
	}


    public MultiSwipeRefreshLayout swipeRefresh;

    // Pull-to-refresh callback
    @Override
    public void onRefresh() {
        // The spinner is dismissed after one second whatever the load does; progress is then shown
        // by the progress bar or the footer. It is posted before the early return, so it is also
        // dismissed when a refresh is ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // The rest repeats the refresh menu item: skip when busy, clear subscriptions in
        // Subscribed mode, empty the list, reset paging and start from page 0.
        if (loadTask != null && loadTask.getStatus() != TaskStatus.FINISHED)
            return;
        if (displayMode == ForumDisplayMode.Subscribed)
            appContext.forumService.clearSubscriptions(moduleId);
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(TextView.GONE);
        }
        page = -1;
        hasMorePages = true;
        if (listView.getFooterViewsCount() == 0)
            listView.addFooterView(footerView);
        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens ForumSearchActivity with the query for this module from the application context,
        // and collapses the expanded search field.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if(searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }


    /**
     * Flips one topic's subscription. The flag is changed before the request is sent, and
     * onPostExecute reverts it and redraws the rows if the request fails or throws.
     */
    public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ActionResult> {
        public int position;
        public ForumItem topicItem;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            displayProgress();

            try {
                // The item is looked up on the main thread before the work starts; a missing item
                // or a forum row cancels the task.
                this.topicItem = adapter.getItem(position);
                if(this.topicItem == null || this.topicItem.type != ItemType.Topic)
                    cancel(false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ActionResult doInBackground(Void... voids) {
            try {
                // The flag is flipped first, and the request goes the opposite way from the old
                // value. A thrown exception returns null, which onPostExecute treats as failure.
                if(this.topicItem.subscribed) {
                    this.topicItem.subscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, this.topicItem.topicId);
                } else {
                    this.topicItem.subscribed = true;
                    return  appContext.forumService.subscribeTopic(moduleId, this.topicItem.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(ActionResult result) {
            hideProgress();

            if(result == null || !result.success) {
                // The request failed, so the flag and the row's icon go back to what they were.
                this.topicItem.subscribed = !this.topicItem.subscribed;
                adapter.notifyDataSetChanged();
                if(result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The visible row's icon is changed at once, before the request runs. getViewAtPosition wants
     * a list position, so headerCount is added back: with one header, adapter index 2 is list
     * position 3.
     */
    public final void toggleSubscribe(int position) {
        try {
			ForumItem topicItem = adapter.getItem(position);
			if (topicItem.subscribed) {
				ImageView subscribeIcon = (ImageView)getViewAtPosition(position + headerCount).findViewById(R.id.subscribe_icon);
				subscribeIcon.setVisibility(ImageView.GONE);
			} else {
				ImageView subscribeIcon = (ImageView)getViewAtPosition(position + headerCount).findViewById(R.id.subscribe_icon);
				subscribeIcon.setVisibility(ImageView.VISIBLE);
			}

            new ToggleSubscribeTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Maps a list position to a child view, which exists only while the row is on screen. For
     * example, with the first visible position at 10, position 12 is child 2. Positions outside
     * the visible range return null.
     */
    public final View getViewAtPosition(int position) {
        try {
			if(position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
				return listView.getChildAt(position - listView.getFirstVisiblePosition());
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return null;
    }
}
