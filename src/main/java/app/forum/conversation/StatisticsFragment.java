/*
 * Loads one forum module's statistics and shows them as rows in a card, with an empty-state text
 * when nothing can be shown. onCreate stores the application context and enables the options menu.
 * onCreateView inflates a dark or light layout. onActivityCreated reads the module id, hides the
 * card and the empty view, and starts a LoadStatisticsTask. The task fetches the data, turns each
 * non-null count into a StatisticItem, and hands the list to a StatisticsCard, which builds one
 * StatisticsRow per item. The refresh menu item and request code 111 start new tasks that reuse
 * the same card view and empty view.
 */
package app.forum.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.foooot.en.direct.R;

import api.ApiResponse.ApiResult;
import util.ColorUtils;
import util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import item.StatisticItem;
import model.ForumModule;
import model.StatisticsData;
import util.BackgroundTask;
import util.ViewUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment
{
    /**
     * Read from the "ARG_MODULE_ID" argument; Bundle.getLong gives 0 when the key is absent.
     */
    public long moduleId;
    /**
     * Looked up once per onActivityCreated; if it is null, doInBackground throws inside its try,
     * returns null, and the empty view is shown.
     */
    public ForumModule module;

    /**
     * Set in onCreate, which runs before onCreateView and onActivityCreated; every other method
     * and each inner class reads it.
     */
    public ApplicationContext applicationContext;
    /**
     * Holds the most recently started task; only the refresh item checks its status before
     * replacing it.
     */
    public LoadStatisticsTask statisticsTask;
    /**
     * Found through the activity rather than the fragment view; the task's local variable of the
     * same name forces the StatisticsFragment.this qualifier there.
     */
    public CardViewNative statisticsCard;
    /**
     * Shown instead of the card when the load fails or yields no rows.
     */
    public TextView emptyView;

    // General
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must be non-null here or this line throws.
        moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        module = applicationContext.forumService.getForumModule(moduleId);

        // Both views start hidden so nothing stale appears before the first task finishes.
        statisticsCard = (CardViewNative) this.getActivity().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);

        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // The first load starts here, after the views exist, because onPostExecute touches both of
        // them.
        statisticsTask = new LoadStatisticsTask();
        statisticsTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 reloads; the result code and data are ignored, and a new task
        // starts even if one is already running.
        if (requestCode == 111) {
            statisticsTask = new LoadStatisticsTask();
            statisticsTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
        setHasOptionsMenu(true);
        applicationContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            // The tint follows the contrast color of the action bar background: white contrast
            // gives a white icon, anything else gives grey600. Both branches set the same
            // drawable. Any failure is logged, and the inflated menu is kept.
            int headerContrastColor = ColorUtils.getContrastColor(applicationContext.themeHelper.getTheme().ActionBarBgColor);
            if (headerContrastColor == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                ViewUtils.tint(applicationContext, menuRefresh, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                ViewUtils.tint(applicationContext, menuRefresh, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        // Inflated with a null parent, so the root's layout params are not taken from the
        // container.
        if (applicationContext.themeHelper.isDarkTheme()) {
            v = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            v = inflater.inflate(R.layout.forum_statistics_light, null);
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A press is ignored while a previous task is still running, so refreshes never
                // overlap.
                if (statisticsTask == null || statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    statisticsTask = new LoadStatisticsTask();
                    statisticsTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enabled on every resume so the refresh item shows again when the fragment comes back.
        setMenuVisibility(true);
    }

    /**
     * Fades the bar out instead of hiding it at once; the listener sets it to GONE when the
     * animation ends. Without a view, it does nothing.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null ) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

                Animation fadeOut = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Called from onPreExecute. getView() is not checked, so a missing view throws a
     * NullPointerException, which the catch logs.
     */
    public final void makeProgressVisible() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    // Statistics Task
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ApiResult<StatisticsData>> {
        /**
         * Shows the progress bar before the fetch starts; onPostExecute hides it again.
         */
        @Override
        public void onPreExecute() {
            // Show progress
            makeProgressVisible();
        }

        @Override
        public ApiResult<StatisticsData> doInBackground(Void... params) {
            try
            {
                // Forum info is loaded first when the module lacks it, then statistics are
                // fetched. Any exception is logged and turned into null, which onPostExecute
                // handles as a failure.
                if (module.forumInfo == null) {
                    applicationContext.forumService.loadForumInfo(moduleId);
                }

                return applicationContext.forumService.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ApiResult<StatisticsData> result) {
            // Check Fragment is added to Activity
            if (!isAdded()) {
                return;
            }

            // Success needs all three: a non-null result, the success flag, and non-null data.
            if (result != null 
                    && result.success && result.data != null) {
                // The default-locale pattern groups digits; in an English locale 1234567 becomes
                // "1,234,567".
                DecimalFormat format = new DecimalFormat();
                // Each of the six counts is added only when it is non-null, always in the order
                // threads, posts, members, active members, online, guests, so the list holds zero
                // to six items.
                List<StatisticItem> statistics = new ArrayList<StatisticItem>();

                // Total threads
                if (result.data.totalThreads != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.total_threads);
                    statistic.value = format.format(result.data.totalThreads);
                    statistics.add(statistic);
                }

                // Total posts
                if (result.data.totalPosts != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.total_posts);
                    statistic.value = format.format(result.data.totalPosts);
                    statistics.add(statistic);
                }

                // Total members
                if (result.data.totalMembers != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.total_members);
                    statistic.value = format.format(result.data.totalMembers);
                    statistics.add(statistic);
                }

                // Active members
                if (result.data.activeMembers != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.active_members);
                    statistic.value = format.format(result.data.activeMembers);
                    statistics.add(statistic);
                }

                // Total online
                if (result.data.totalOnline != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.total_online);
                    statistic.value = format.format(result.data.totalOnline);
                    statistics.add(statistic);
                }

                // Guest online
                if (result.data.guestOnline != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.guest_online);
                    statistic.value = format.format(result.data.guestOnline);
                    statistics.add(statistic);
                }

                // A successful response with every count null still ends on the empty view.
                if (statistics.size() > 0) {
                    // A fresh card is built on each load, so rows from an earlier load never mix
                    // with new ones.
                    StatisticsCard statisticsCard = new StatisticsCard(applicationContext);
                    statisticsCard.setStatistics(statistics);
                    // The first successful load attaches the new card with setCard; every later
                    // load, from refresh or onActivityResult, passes the new card to replaceCard instead.
                    if (StatisticsFragment.this.statisticsCard.getCard() == null)
                        StatisticsFragment.this.statisticsCard.setCard(statisticsCard);
                    else
                        StatisticsFragment.this.statisticsCard.replaceCard(statisticsCard);
                    StatisticsFragment.this.statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    StatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // Failure path: a toast appears only for a non-empty server message; otherwise
                // only the empty view tells the user.
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(StatisticsFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }

            // Hide Loading Status
            fadeOutProgress();
        }
    }

    /**
     * Holds the bar to hide once the fade-out started in fadeOutProgress ends; the start and
     * repeat callbacks do nothing.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    // Stats Card
    public class StatisticsCard extends CardWithList {
        /**
         * Rebuilt from scratch on every initChildren call.
         */
        public List<ListObject> cards;
        /**
         * Assigned only through setStatistics, before init() builds the rows.
         */
        public List<StatisticItem> statistics;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            // Uses the custom header so the title color follows the theme; the header's iconUrl is
            // read in setupInnerViews.
            StatisticsHeaderCard headerCard = new StatisticsHeaderCard(getContext());
            headerCard.setTitle(getString(R.string.statistics));
            return headerCard;
        }

        @Override
        public int getChildLayoutId() {
            // Row layout follows the app theme, like the fragment layout in onCreateView.
            if (applicationContext.themeHelper.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int cardPosition, ListObject card, View view, ViewGroup parent) {
            TextView label = (TextView) view.findViewById(R.id.row_label);
            TextView value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            // The cast holds because initChildren() only builds StatisticsRow objects.
            StatisticsRow rowCard = (StatisticsRow) card;
            label.setText(rowCard.label);
            // Values longer than 20 characters become the first 19 plus "...": a 25-character
            // value shows as 22 characters. A 20-character value is shown whole. Tapping a row
            // toasts the full value.
            if (rowCard.value.length() > 20) {
                value.setText(rowCard.value.substring(0, 19) + "...");
            } else {
                value.setText(rowCard.value);
            }

            icon.setImageResource(rowCard.iconResId);
            // The icon takes the value's text color, so it changes with the dark or light row
            // layout.
            icon.setColorFilter(value.getCurrentTextColor());

            return view;
        }

        @Override
        public List<ListObject> initChildren() {
            // One row per StatisticItem, in list order, all with the same icon.
            cards = new ArrayList<ListObject>();

            for (StatisticItem item : statistics) {
                StatisticsRow card = new StatisticsRow(this);
                card.label = item.label;
                card.value = item.value;
                card.iconResId = R.drawable.label_variant_outline;
                cards.add(card);
            }

            return cards;
        }

        /**
         * Left empty on purpose: the rows come from initChildren and the header from
         * initCardHeader.
         */
        @Override
        public void initCard() {
        }

        public void setStatistics(List<StatisticItem> statistics) {
            // initChildren() iterates this list, so it must be set before the rows are built; it is
            // assigned here before init() is called.
            this.statistics = statistics;
            init();
        }

        /**
         * Header with an optional thumbnail and a theme-colored title.
         */
        public class StatisticsHeaderCard extends CardHeader {
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViews(ViewGroup viewGroup, View view) {
                // Each view lookup is null-checked, so a layout without the thumbnail or title
                // simply skips that part.
                if (view != null) {
                    // Set header thumbnail
                    SimpleDraweeView headerThumbnailView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (headerThumbnailView != null) {
                        // A null or empty iconUrl hides the thumbnail instead of loading it.
                        if(TextUtils.isEmpty(iconUrl)) {
                            headerThumbnailView.setVisibility(View.GONE);
                        } else {
                            try
                            {
                                // Reusing the old controller lets Fresco swap the image in place;
                                // autoplay is off, so animated images stay still. A URI that fails
                                // to parse or load is logged and the thumbnail is left unchanged.
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(headerThumbnailView.getController()).build();
                                headerThumbnailView.setController(controller);
                            }
                            catch (Exception ex)
                            {
                                ErrorLogger.logError(ex);
                            }
                        }
                    }

                    // Set title
                    TextView headerTitleView = (TextView) view.findViewById(R.id.card_header_title);

                    if (headerTitleView != null) {
                        // title is the one set in initCardHeader.
                        headerTitleView.setText(title);

                        if (applicationContext.themeHelper.isDarkTheme())
                            headerTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            headerTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row data copied from a StatisticItem; value may be truncated on screen but is kept whole
         * here.
         */
        public class StatisticsRow extends DefaultListObject {
            public String label;
            public String value;
            public int iconResId;

            public StatisticsRow(Card attachmentCard) {
                super(attachmentCard);
                // Set up in the constructor so every row built by initChildren responds to taps.
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int i, ListObject card) {
                        StatisticsRow rowCard = (StatisticsRow) card;
                        // Shows the untruncated value, which is the only way to read values cut
                        // off in setupChildView.
                        Toast.makeText(applicationContext, rowCard.value,  Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
