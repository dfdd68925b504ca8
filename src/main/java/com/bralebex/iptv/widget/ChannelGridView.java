package com.bralebex.iptv.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.login.LoginPresenter;
import com.bralebex.iptv.activity.player.ChannelsGridViewAdapter;
import com.bralebex.iptv.activity.player.FavChannelAdapter;
import com.bralebex.iptv.activity.player.PlayerActivity;
import com.bralebex.iptv.activity.player.PlayerPresenter;
import com.bralebex.iptv.adapter.ListViewAdapter;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.database.ChannelHelper;
import com.bralebex.iptv.database.FavChannelHelper;
import com.bralebex.iptv.util.ChannelIconLoader;
import com.bralebex.iptv.util.ChannelSortUtil;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.util.Constants;
import com.bralebex.iptv.util.LookFonts;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * packageDataList, favAdapter and packageListPosition are static, so every instance of this view
 * reads and writes the same package list, favourites adapter and selected package index; the
 * remaining state belongs to each instance.
 */
public class ChannelGridView extends RelativeLayout {
    private static final String TAG = ChannelGridView.class.getSimpleName();
    /**
     * Columns per grid row.
     */
    private static final int ROW_SIZE = 8;
    /**
     * Channels per page, which is four rows of ROW_SIZE. It drives the page count, the 1-based
     * page indicator and how far the page keys jump in both the grid and the favourites overlay.
     */
    private static final int PAGE_SIZE = 32;
    /**
     * Categories shown in the package list, indexed by packageListPosition. init and
     * syncPackageListFromPresenter replace it with the presenter's list. Several key handlers
     * index it without a bounds check, so packageListPosition must stay inside it.
     */
    public static List<Category> packageDataList;
    /**
     * Channels of the first package (index 0), assigned only in init; this list backs the
     * favourites overlay, and favIndex indexes it.
     */
    public List<Channel> allChannelsFavList;
    /**
     * Channels of the package at packageListPosition, in grid order, so a grid position indexes it
     * directly. The selection listener and applyPackageChannels reload it from the presenter,
     * while moves and deletions edit it in place.
     */
    public List<Channel> channelList;
    /**
     * Adapter for the favourites overlay grid; deleteChannelFromView also removes deleted channels
     * from it.
     */
    public static FavChannelAdapter favAdapter;
    public GridView mFavGridView;
    /**
     * True while the favourites overlay covers the grid; the arrow, page and centre keys then
     * drive favIndex instead of the channel grid.
     */
    public boolean isFavViewOpened = false;
    /**
     * Selected position in the favourites overlay, kept by this class rather than read back from
     * mFavGridView; the arrow keys clamp or wrap it against allChannelsFavList.size().
     */
    public int favIndex = 0;
    /**
     * Index into packageDataList of the package whose channels fill the grid.
     */
    public static int packageListPosition = 0;
    private RelativeLayout gridViewRelativeLayout;
    private VerticalGridView mGridView;
    private ListView listView;
    private ListViewAdapter listViewAdapter;
    private TextView mNameView;
    private TextView mPageIndicatorView;
    private LinearLayout pageCountView;
    private ChannelsGridViewAdapter adapter;
    private PlayerPresenter mPlayerPresenter;
    private PlayerActivity mPlayerActivity;
    private Context mContext;
    private Button btnDown;
    private Button btnUp;
    private int mPageCount;
    private TextView noChannelTxt;
    private boolean isMoveChannelEnabled;
    /**
     * Grid position and channel recorded on the first press of the move key. While
     * moveSourceChannel is non-null, the centre key finishes the move. Both fields are cleared
     * after the move or when it is cancelled.
     */
    private int moveSourceChannelIndex;
    private Channel moveSourceChannel;
    private Animation fadeInAnimation;
    /**
     * Set while the grid settles after a scroll and cleared when it goes idle. While it is set,
     * the selection listener plays nothing and repositions the hover only after 2000 ms.
     */
    private boolean delayHoverChange = false;
    /**
     * Marks the first selection after a package switch or move. That selection places the hover
     * without playing anything and clears the flag, so showing a package does not replay its
     * selection.
     */
    private boolean isFirstShown = true;
    /**
     * True when D-pad keys act on the package list instead of the grid. The list itself is made
     * non-focusable in onFinishInflate, so this flag, the list selector drawable and the grey
     * hover border are what mark the list as active.
     */
    private boolean isPackageFocused = false;
    /**
     * Set by the page keys so the selection change they cause does not start playback; the
     * selection listener clears it on its next run.
     */
    private boolean isFromPagePressed = false;
    /**
     * Set at the start of a package switch and cleared 400 ms later. During that window the
     * selection listener does not play the selected channel, so selections produced by the adapter
     * reload do not start playback.
     */
    private boolean isPackageChangeInProgress = false;
    private RoundedImageView mHoverView;
    /**
     * Created on the thread that builds the view; focusToChannel posts its delayed work through
     * it.
     */
    final Handler timerHandler = new Handler();
    /**
     * Assigned only by the one-argument constructor. The selection listener passes it to
     * ConfigUtil.getInstance; other code uses mContext, which init sets.
     */
    private Context context;

    /**
     * Both shorter constructors chain here. None of the constructors touches the child views,
     * which are bound only in onFinishInflate.
     */
    public ChannelGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Goes through the two-argument constructor and then stores the context in the context field.
     */
    public ChannelGridView(Context context) {
        this(context, null);
        this.context = context;
    }

    public ChannelGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Wires the presenter and adapters. It must run after onFinishInflate has bound mGridView,
     * mFavGridView and listView, and it needs a non-empty category list because it reads element
     * 0. The grid starts on the presenter's last package, while the favourites overlay is built
     * from package 0's channels. The context is cast to PlayerActivity, so it must be one.
     */
    public void init(PlayerPresenter playerPresenter, Context context) {
        Log.d(TAG, "INIT: ");
        this.mPlayerPresenter = playerPresenter;
        this.mContext = context;
        mPlayerActivity = (PlayerActivity) context;
        packageDataList = new ArrayList<Category>();
        allChannelsFavList = new ArrayList<Channel>();
        packageListPosition = playerPresenter.getLastPackageIndex();
        packageDataList = playerPresenter.getCategories();
        Log.d(TAG, "init: " + packageDataList.get(0));
        // The favourites overlay lists the channels of package 0, whichever package the grid
        // shows.
        allChannelsFavList = playerPresenter.getChannels(packageDataList.get(0));
        adapter = new ChannelsGridViewAdapter(playerPresenter, mPlayerActivity, packageDataList.get(packageListPosition));
        favAdapter = new FavChannelAdapter(context, playerPresenter, mPlayerActivity, packageDataList.get(0), allChannelsFavList);
        mGridView.setAdapter(adapter);
        // Here the page count comes from the presenter's total channel count; applyPackageChannels
        // later recomputes it from the package being shown. For 70 channels, 70 % 32 = 6, so the
        // count is 70 / 32 + 1 = 3 pages.
        mPageCount = getPageCount(playerPresenter.getChannelCount());
        mFavGridView.setAdapter(favAdapter);
        listViewAdapter = new ListViewAdapter(packageDataList, context);
        listView.setAdapter(listViewAdapter);
        mFavGridView.setSelector(R.color.orange);
        // The grid starts as the active side, so the package list gets the unselected drawable
        // while its row is moved to the last package.
        listView.setSelector(R.drawable.package_not_selected);
        listView.setSelection(playerPresenter.getLastPackageIndex());
        favIndex = 0;
        // Loaded once and replayed on the hover view after a channel move.
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_1);
    }

    /**
     * When the window regains focus, puts the grid selection back on the presenter's current
     * channel, using 0 if that index is outside the adapter. Nothing happens without an adapter or
     * with an empty one, and a selection that already matches is left alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus || mGridView.getAdapter() == null) {
            return;
        }
        int itemCount = mGridView.getAdapter().getItemCount();
        if (itemCount <= 0) {
            return;
        }
        int idx = mPlayerPresenter.getCurrentChannelIndex();
        if (idx < 0 || idx >= itemCount) {
            idx = 0;
        }
        if (mGridView.getSelectedPosition() != idx) {
            mGridView.setSelectedPositionSmooth(idx);
        }
    }

    /**
     * Binds the child views and installs the grid's selection and scroll listeners; init relies on
     * these fields.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.d(TAG, "onFinishInflate: ");
        mGridView = findViewById(R.id.grid_view);
        gridViewRelativeLayout = findViewById(R.id.grid_view_rl);
        mFavGridView = findViewById(R.id.grid_view_all);
        mNameView = findViewById(R.id.channel_name);
        noChannelTxt = findViewById(R.id.noChannelsTxt);
        mPageIndicatorView = findViewById(R.id.page_indicator);
        pageCountView = findViewById(R.id.bottombar);
        btnUp = findViewById(R.id.btn_up);
        btnDown = findViewById(R.id.btn_down);
        mHoverView = findViewById(R.id.hover_view);
        listView = findViewById(R.id.listView);

        LookFonts.applyMedium(getContext(), mNameView);
        LookFonts.applyBook(getContext(), noChannelTxt, mPageIndicatorView);

        mGridView.setItemAlignmentOffset(130);
        // Runs on each grid selection change and keeps the name label, page indicator, page
        // buttons and hover in step with it. Outside the first selection, a settling scroll, a
        // page jump and a package switch, it may also play the newly selected channel.
        mGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                try {
                    // With an empty adapter, channelList is fetched again for the selected
                    // package. Only when that list is also empty does the empty-state text replace
                    // the label and page bar.
                    int count = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
                    if (count == 0) {
                        if (packageDataList.size() > packageListPosition) {
                            channelList = mPlayerPresenter.getChannels(packageDataList.get(packageListPosition));
                        }
                        if (channelList == null || channelList.isEmpty()) {
                            noChannelTxt.setVisibility(View.VISIBLE);
                            mNameView.setVisibility(View.GONE);
                            pageCountView.setVisibility(View.GONE);
                            return;
                        }
                    }
                    // -1 means there is no selection, so there is no page or label to show.
                    if (position < 0) {
                        return;
                    }

                    // Pages are 1-based: positions 0 to 31 give page 1, and position 40 gives 40 /
                    // 32 + 1 = 2.
                    int page = getCurrentPage(position);
                    changeButtonFocus(page);
                    // channelList is refreshed from the presenter on each selection, so the label
                    // and the checks below read the current package's data.
                    if (packageDataList.size() > packageListPosition) {
                        channelList = mPlayerPresenter.getChannels(packageDataList.get(packageListPosition));
                    }
                    // With no channels, the package row is re-selected after layout and the
                    // empty-state views replace the label and page bar. isFromPagePressed is
                    // cleared so it cannot carry over into the next package.
                    if (channelList.isEmpty()) {
                        isFromPagePressed = false;
                        deferListViewSelection(packageListPosition);
                        noChannelTxt.setVisibility(View.VISIBLE);
                        mNameView.setVisibility(View.GONE);
                        pageCountView.setVisibility(View.GONE);
                        return;
                    }
                    mNameView.setVisibility(View.VISIBLE);
                    pageCountView.setVisibility(View.VISIBLE);
                    noChannelTxt.setVisibility(View.INVISIBLE);
                    if (channelList.size() > position) {
                        Channel channel = channelList.get(position);
                        // The label number is the 1-based grid position; for example, position 4
                        // shows "5  " followed by the trimmed name.
                        mNameView.setText((mGridView.getSelectedPosition() + 1) + "  " + channel.getName().trim());
                    }
                    // For example, "2/3" for position 40 out of 70 channels.
                    mPageIndicatorView.setText(String.format("%d/%d", page, mPageCount));
                    // delayHoverChange is set by a settling scroll; in that case the hover moves
                    // after 2000 ms and nothing is played.
                    if (!delayHoverChange) {
                        if (!isFirstShown) {
                            // Not the first selection: the hover follows after 300 ms, and the
                            // channel may be played once the checks below pass.
                            postDelayed(() -> setHoverView(), 300);
                            // gridShowsPackage is true only when the adapter's first channel
                            // carries the selected package's category name. This separates a
                            // selection made by the user from one fired while the adapter still
                            // holds an earlier package.
                            boolean gridShowsPackage = true;
                            if (packageDataList.size() > packageListPosition) {
                                ChannelsGridViewAdapter adapter = (ChannelsGridViewAdapter) mGridView.getAdapter();
                                List<Channel> channelItems = adapter.getChannelItems();
                                // The grid must already show the selected package's channels
                                if (channelItems != null && !channelItems.isEmpty() &&
                                        channelItems.get(0).getCategoryName() != null && channelItems.get(0).getCategoryName().equals(packageDataList.get(packageListPosition).getCategoryName())) {
                                    gridShowsPackage = true;
                                } else {
                                    gridShowsPackage = false;
                                }
                            } else {
                                gridShowsPackage = false;
                            }

                            int selectedIndex = mGridView.getSelectedPosition();
                            // Plays the selection only when all of these hold: no package switch
                            // is running, the grid shows the selected package, the package list
                            // points at it too, the grid position indexes channelList, the cell is
                            // not the add-to-favourites tile (stream id "0"), and the position
                            // differs from the last played index in ConfigUtil.
                            // channelChange(false, false) opens the channel in place without
                            // scrolling or closing the view.
                            if (!isPackageChangeInProgress && gridShowsPackage && listView.getSelectedItemPosition() == packageListPosition && selectedIndex >= 0
                                    && selectedIndex < channelList.size() && !channelList.get(selectedIndex).getStreamId().equalsIgnoreCase("0") && position != ConfigUtil.getInstance(context).getLastPlayedChannelIndex()) {
                                // A page jump also reaches this point; isFromPagePressed keeps it
                                // from playing the channel it lands on.
                                if (!isFromPagePressed) {
                                    channelChange(false, false);
                                }
                            }
                            // Cleared after one use, so only the selection caused by the page key
                            // is suppressed.
                            isFromPagePressed = false;
                        } else {
                            // First selection after a show or package switch: only the hover is
                            // placed and the flag is cleared, so moving off this cell later can
                            // start playback.
                            Log.d(TAG, "PACKAGE_NAME: " + ConfigUtil.getInstance(context).getCurrentPackage() + "\nChannel Index: " + ConfigUtil.getInstance(context).getChannelPosition());
                            isFirstShown = false;
                            isFromPagePressed = false;
                            postDelayed(() -> setHoverView(), 300);
                        }
                    } else {
                        isFromPagePressed = false;
                        isFirstShown = false;
                        postDelayed(() -> setHoverView(), 2000);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "EXCEPTION: " + e.toString());
                }
            }
        });

        // Hover placement follows the scroll state. While the grid settles, delayHoverChange holds
        // back the listener's hover update; once it is idle, the hover is placed on the selected
        // cell and the flag is cleared. Scroll changes are ignored while the package list is
        // active.
        mGridView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (isPackageFocused) {
                    return;
                }
                Log.i(TAG, "onScroll. newState: " + newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    delayHoverChange = true;
                    return;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int pos = mGridView.getSelectedPosition();
                    // findViewByPosition can return null for a cell that is not laid out;
                    // setHoverView(View, int) then does nothing.
                    setHoverView(mGridView.getLayoutManager().findViewByPosition(pos), pos);
                    delayHoverChange = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        listView.setFocusable(false);
    }

    /**
     * Dims the page buttons at the ends of the range: on page 1 btnDown is dimmed, on the last
     * page btnUp is dimmed, and with one page or none both are dimmed. With 3 pages, page 2 leaves
     * both at full opacity.
     */
    private void changeButtonFocus(int page) {
        if (mPageCount > 1) {
            if (page == 1) {
                btnDown.setAlpha(0.5f);
                btnUp.setAlpha(1.0f);
            } else if (page == mPageCount) {
                btnDown.setAlpha(1.0f);
                btnUp.setAlpha(0.5f);
            } else {
                btnDown.setAlpha(1.0f);
                btnUp.setAlpha(1.0f);
            }
        } else {
            btnDown.setAlpha(0.5f);
            btnUp.setAlpha(0.5f);
        }
    }

    /**
     * Swaps the recorded source channel with the channel at targetIndex. It needs
     * moveSourceChannel set by the move key (it is dereferenced at once) and a targetIndex inside
     * channelList. Example: a source at index 2 with bouquet order 5 and a target at index 6 with
     * order 9 end up with orders 9 and 5 and swapped list positions. Both rows are rewritten in
     * the database on a worker thread, and 500 ms later the presenter is asked to open index 6.
     */
    public void moveChannel(int targetIndex, Channel targetChannel) {
        Log.d(TAG, "Move Channel: Source Index: " + moveSourceChannelIndex + " <==> Source Channel: " + moveSourceChannel.toString());
        Log.d(TAG, "Move Channel: Target Index: " + targetIndex + " <==> Target Channel: " + targetChannel.toString());

        // Store all necessary data before modifications
        int sourceBouquetOrder = moveSourceChannel.getBouquetOrder();
        int targetBouquetOrder = targetChannel.getBouquetOrder();

        // Local copies for the background database work
        String sourceStreamId = moveSourceChannel.getStreamId();
        // The keys and orders are copied into locals because the Channel objects change on the
        // next lines while the worker thread may still be running; the database receives the
        // crossed orders from these copies.
        String sourceParentId = moveSourceChannel.getParentId();
        String targetStreamId = targetChannel.getStreamId();
        String targetParentId = targetChannel.getParentId();

        // Update bouquet orders in memory first
        moveSourceChannel.setBouquetOrder(targetBouquetOrder);
        targetChannel.setBouquetOrder(sourceBouquetOrder);

        // Persist the swapped bouquet orders on a background thread
        runDbWork(() -> {
            // Each swapped order is written under its own stream and parent id. onDone is null, so
            // a database failure is only logged by runDbWork and the in-memory swap stays.
            ChannelHelper channelHelper = new ChannelHelper(mContext);
            channelHelper.updateBouquetOrder(sourceStreamId, sourceParentId, targetBouquetOrder);
            channelHelper.updateBouquetOrder(targetStreamId, targetParentId, sourceBouquetOrder);
        }, null);

        // Update local channel list immediately
        Collections.swap(channelList, moveSourceChannelIndex, targetIndex);
        // After the swap, sorting by bouquet order arranges the list by the swapped orders. The
        // presenter's channel cache is then invalidated, since its order has changed.
        Collections.sort(channelList, ChannelSortUtil.byBouquetOrder());
        mPlayerPresenter.invalidateChannelCache();

        // With an empty list, only the current package name is saved and the grid is not touched.
        if (!channelList.isEmpty()) {
            // The same focus reset as selectPackageForMove: close the overlay, give the grid
            // focus, and mark the next selection as the first so the refresh does not play a
            // channel.
            isFavViewOpened = false;
            mFavGridView.setVisibility(View.GONE);
            isPackageFocused = false;
            isFirstShown = true;
            mGridView.requestFocus();
            mGridView.requestFocusFromTouch();

            postDelayed(this::setHoverView, 300);
            // The presenter's full list gets the same swap, with both channels found by stream id;
            // if either is missing there, that list is left as it is.
            if (mPlayerPresenter.allChannels != null) {
                int sourceIndexInAllChannels = getAllChannelPosition(moveSourceChannel);
                int targetIndexInAllChannels = getAllChannelPosition(targetChannel);
                if (sourceIndexInAllChannels >= 0 && targetIndexInAllChannels >= 0) {
                    Collections.swap(mPlayerPresenter.allChannels, sourceIndexInAllChannels, targetIndexInAllChannels);

                }
            }
            mHoverView.startAnimation(fadeInAnimation);
            ((ChannelsGridViewAdapter) mGridView.getAdapter()).setChannelItems(packageListPosition, (ArrayList<Channel>) channelList, moveSourceChannelIndex, targetIndex);
            // The presenter now holds channelList itself rather than a copy, and the cast requires
            // channelList to be an ArrayList.
            mPlayerPresenter.mChannels = (ArrayList<Channel>) channelList;
            listView.setSelector(R.drawable.package_not_selected);
            mHoverView.setBorderColor(getResources().getColor(R.color.orange));
            mGridView.setSelectedPositionSmooth(mGridView.getSelectedPosition());
            mGridView.requestFocusFromTouch();

            // Runs 500 ms later on a Handler created on the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPlayerPresenter.openChannel(targetIndex);
                }
            }, 500);
        } else {
            // Reached only with an empty channelList; the package name is read from the list
            // adapter at packageListPosition.
            ConfigUtil.getInstance(mContext).setCurrentPackage(listViewAdapter.getCategoryList().get(packageListPosition).getCategoryName());
        }
        // Move state is cleared in both branches, so the next centre press no longer performs a
        // move.
        moveSourceChannelIndex = -1;
        moveSourceChannel = null;
    }

    /**
     * Finds a channel in the presenter's full list by case-insensitive stream id and returns the
     * first match, so "ABC" matches "abc". Returns -1 for a null channel, presenter, list or
     * stream id, or when nothing matches.
     */
    public int getAllChannelPosition(Channel channel) {
        if (channel == null) return -1;
        if (mPlayerPresenter == null || mPlayerPresenter.allChannels == null) return -1;

        // Compare by streamId rather than by object reference
        String targetStreamId = channel.getStreamId();
        if (targetStreamId == null) return -1;

        for (int i = 0; i < mPlayerPresenter.allChannels.size(); i++) {
            Channel current = mPlayerPresenter.allChannels.get(i);
            if (targetStreamId.equalsIgnoreCase(current.getStreamId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns focus to the grid showing the current package. It closes the favourites overlay,
     * marks the next selection as the first so it does not play, reloads the adapter and the
     * presenter's channel list, and restores the orange hover border. Unlike applyPackageChannels,
     * it leaves channelList, the page count and the empty-state views alone.
     */
    void selectPackageForMove() {
        Log.d(TAG, "isPackageFocused: " + isPackageFocused);
        isFavViewOpened = false;
        mFavGridView.setVisibility(View.GONE);
        isPackageFocused = false;
        isFirstShown = true;
        mGridView.requestFocus();
        mGridView.requestFocusFromTouch();

        postDelayed(this::setHoverView, 300);
        ((ChannelsGridViewAdapter) mGridView.getAdapter()).setChannelItems(packageDataList.get(packageListPosition));
        mPlayerPresenter.mChannels = mPlayerPresenter.getChannels(packageDataList.get(packageListPosition));
        listView.setSelector(R.drawable.package_not_selected);
        mHoverView.setBorderColor(getResources().getColor(R.color.orange));
        mGridView.setSelectedPositionSmooth(mGridView.getSelectedPosition());
        mGridView.requestFocusFromTouch();
    }

    /**
     * Handles key-down events only; key-up events and keys not consumed below go to the default
     * dispatch. Branches that return false skip that default dispatch while reporting the key as
     * unhandled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_YELLOW || event.getKeyCode() == KeyEvent.KEYCODE_I) {
                // A bouquet with no channels has no selection (-1): there is nothing to delete.
                if (!isPackageFocused && mGridView.getSelectedPosition() >= 0) {

                    Log.d(TAG, "packageListPosition: " + packageListPosition);
                    Log.d(TAG, "dispatchKeyEvent: " +
                            packageDataList.get(packageListPosition)
                                    .getCategoryName());

                    if (packageDataList.get(packageListPosition)
                            .getCategoryName()
                            .equals("All Channels")) {
                        showDeleteConfirmDialog(channelList.get(mGridView.getSelectedPosition()).getName(), true);
                    } else if (packageDataList.get(packageListPosition)
                            .getCategoryName()
                            .equals("Favourites")) {
                        showDeleteConfirmDialog(channelList.get(mGridView.getSelectedPosition()).getName(), false);
                    }
                }
            } else if (event.getKeyCode() == Constants.KEY_MOVE_CHANNEL) {
                // Handle move channel key; with no selection (-1) there is nothing to move
                if (!isPackageFocused && mGridView.getSelectedPosition() >= 0) {
                    // The adapter's isMoveChannelEnabled flag holds the mode: the first press
                    // records the source and the second press cancels. The move itself runs on the
                    // centre key.
                    ChannelsGridViewAdapter adapter = (ChannelsGridViewAdapter) mGridView.getAdapter();
                    Log.d(TAG, "MOVE_CHANNEL_STATUS: " + adapter.isMoveChannelEnabled);

                    if (!adapter.isMoveChannelEnabled) {
                        adapter.setMoveChannelEnabled(true);
                        Log.d(TAG, "Index:" + mGridView.getSelectedPosition() + " <==> Category ID: " + channelList.get(mGridView.getSelectedPosition()).getParentId()
                                + " <==> Stream ID: " + channelList.get(mGridView.getSelectedPosition()).getStreamId()
                                + " <==> Channel Name: " + channelList.get(mGridView.getSelectedPosition()).getName());
                        // The source is taken from channelList at the grid position, so the list
                        // and the grid must line up.
                        moveSourceChannelIndex = mGridView.getSelectedPosition();
                        moveSourceChannel = channelList.get(mGridView.getSelectedPosition());
                    } else {
                        // Cancel move operation
                        adapter.setMoveChannelEnabled(false);
                        moveSourceChannelIndex = -1;
                        moveSourceChannel = null;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_U) {
                if (!isPackageFocused) {
                    if (isFavViewOpened) {
                        addChannelToFav();
                    } else {
                        // U stores the selected grid channel as a favourite unless the current
                        // package's type is Favourites or has no selection. The stream id must
                        // parse as an int.
                        if (mGridView.hasFocus() && !isPackageFocused && mGridView.getSelectedPosition() >= 0 &&
                                !packageDataList.get(packageListPosition)
                                        .getCategoryType()
                                        .equalsIgnoreCase("Favourites")) {
                            Channel selectedChannel = channelList.get(mGridView.getSelectedPosition());
                            // Check if channel already exists in database
                            FavChannelHelper favChannelHelper = new FavChannelHelper(mContext);
                            // This lookup and the insert below run on the UI thread, unlike
                            // addChannelToFav, which goes through runDbWork.
                            boolean isExists = favChannelHelper.isChannelAlreadyExists(Integer.parseInt(selectedChannel.getStreamId()));

                            if (!isExists) {
                                Log.d(TAG, "Channel getStreamId: " + selectedChannel.getStreamId());
                                // The stored row takes the Favourites values; the channel that is
                                // still in channelList gets its own back after the insert.
                                String categoryId = selectedChannel.getCategoryId();
                                String categoryName = selectedChannel.getCategoryName();
                                String streamType = selectedChannel.getStreamType();
                                selectedChannel.setCategoryId("1234");
                                selectedChannel.setCategoryName("Favourites");
                                selectedChannel.setStreamType("Favourites");
                                favChannelHelper.insert(selectedChannel);
                                selectedChannel.setCategoryId(categoryId);
                                selectedChannel.setCategoryName(categoryName);
                                selectedChannel.setStreamType(streamType);
                                showToast(mContext, mContext.getString(R.string.fav_added), false).show();
                            } else {
                                showToast(mContext, mContext.getString(R.string.already_added), false).show();
                            }
                        }
                    }
                }
            } else {
                switch (event.getKeyCode()) {
                    // LEFT: in the overlay, favIndex steps back and stops at 0, where the key is
                    // returned unhandled. In the grid, the leftmost column or no selection makes
                    // the package list active, and any other cell goes on to the default dispatch.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (isFavViewOpened) {
                            Log.d(TAG, "dispatchKeyEvent KEYCODE_DPAD_LEFT: isFavViewOpened-- " + favIndex);
                            favIndex = favIndex - 1;
                            if (favIndex < 0) {
                                favIndex = 0;
                                return false;
                            } else {
                                mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                                mFavGridView.setSelection(favIndex);
                                return true;
                            }

                        } else {
                            // Column 0, such as positions 0, 8 and 16: the package list becomes
                            // active, shown by the selected list drawable and a grey hover border.
                            // The key is consumed in either case.
                            if (isRowLeftBorder()) {
                                Log.d(TAG, "dispatchKeyEvent KEYCODE_DPAD_LEFT: isPackageFocused-- " + isPackageFocused);
                                if (!isPackageFocused && mGridView.hasFocus() && !isPackageFocused) {
                                    isPackageFocused = true;
                                    listView.setSelection(packageListPosition);
                                    listView.setSelector(R.drawable.package_selected);
                                    mHoverView.setBorderColor(getResources().getColor(R.color.lb_grey));
                                }
                                return true;
                            } else if (mGridView.getSelectedPosition() == -1) {
                                Log.d(TAG, "dispatchKeyEvent KEYCODE_DPAD_LEFT: isPackageFocused-- " + isPackageFocused);
                                if (!isPackageFocused && mGridView.hasFocus() && !isPackageFocused) {
                                    isPackageFocused = true;
                                    listView.setSelection(packageListPosition);
                                    listView.setSelector(R.drawable.package_selected);
                                    mHoverView.setBorderColor(getResources().getColor(R.color.lb_grey));
                                }
                                return true;
                            }
                        }
                        break;
                    // RIGHT: in the overlay, favIndex steps forward and wraps to 0 past the last
                    // item, returning the key unhandled on the wrap. With the package list active,
                    // it enters that package. In the grid, it wraps within the row at the right
                    // edge.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (isFavViewOpened) {
                            Log.d(TAG, "dispatchKeyEvent: KEYCODE_DPAD_RIGHT " + favIndex);
                            favIndex = favIndex + 1;
                            Log.d(TAG, "dispatchKeyEvent: KEYCODE_DPAD_RIGHT isFavViewOpened" + favIndex + "--" + allChannelsFavList.size());
                            if (favIndex == allChannelsFavList.size()) {
                                favIndex = 0;
                                Log.d(TAG, "dispatchKeyEvent: favIndex " + favIndex);
                                mFavGridView.setSelection(favIndex);
                                mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                                return false;
                            } else {
                                mFavGridView.setSelection(favIndex);
                                mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                                return true;
                            }

                        } else {
                            if (isPackageFocused) {
                                isFavViewOpened = false;
                                mFavGridView.setVisibility(View.GONE);
                                // getSelectedItemPosition is -1 when the list has no selection, so
                                // the current package is used in that case.
                                int pkgPos = listView.getSelectedItemPosition() >= 0
                                        ? listView.getSelectedItemPosition()
                                        : packageListPosition;

                                // Same package, and the grid already holds its channels: the grid
                                // is simply made active again, with no reload and no playback.
                                if (pkgPos == packageListPosition && channelList != null && !channelList.isEmpty()
                                        && packageDataList.size() > packageListPosition
                                        && channelList.get(0).getCategoryName() != null
                                        && channelList.get(0).getCategoryName().equals(
                                                packageDataList.get(packageListPosition).getCategoryName())) {
                                    isPackageFocused = false;
                                    listView.setSelector(R.drawable.package_not_selected);
                                    mHoverView.setBorderColor(getResources().getColor(R.color.orange));
                                    listView.setSelection(packageListPosition);
                                    mGridView.requestFocus();
                                    mGridView.requestFocusFromTouch();
                                    postDelayed(this::setHoverView, 100);
                                    return true;
                                }
                                // A different package: the grid is hidden (alpha 0) while
                                // applyPackageChannels reloads it and shown again after 80 ms.
                                // applyPackageChannels is asked to scroll to the playing channel
                                // and to play the first one. isPackageChangeInProgress keeps the
                                // listener from playing anything for 400 ms.
                                isPackageFocused = false;
                                isFirstShown = true;
                                isPackageChangeInProgress = true;
                                mGridView.setAlpha(0f);
                                packageListPosition = pkgPos;
                                applyPackageChannels(packageDataList.get(packageListPosition), true, true);
                                listView.setSelector(R.drawable.package_not_selected);
                                mHoverView.setBorderColor(getResources().getColor(R.color.orange));
                                mGridView.requestFocus();
                                mGridView.requestFocusFromTouch();
                                // A package that starts with the add-to-favourites tile gets an
                                // extra hover placement at 200 ms, on top of the one at 250 ms.
                                if (getActiveChannelCount() > 0 && channelList.get(0).getStreamId().equalsIgnoreCase("0")) {
                                    postDelayed(this::setHoverView, 200);
                                }
                                postDelayed(this::setHoverView, 250);
                                postDelayed(() -> isPackageChangeInProgress = false, 400);
                                postDelayed(() -> mGridView.setAlpha(1f), 80);
                                return true;
                            }
                            // The right edge means column 7 or the last channel. On the last
                            // channel the grid wraps to position 0; otherwise it goes to the start
                            // of the row, so 15 goes to 15 - 7 = 8.
                            if (isRowRightBorder()) {
                                Log.d(TAG, "dispatchKeyEvent: isRowRightBorder KEYCODE_DPAD_RIGHT " + !isPackageFocused);
                                if (!isPackageFocused) {
                                    int size = getActiveChannelCount();
                                    Log.d(TAG, "dispatchKeyEvent:  RIGHT" + mGridView.getSelectedPosition() + "--" + size);
                                    if (size > 0 && mGridView.getSelectedPosition() + 1 == size) {
                                        mGridView.scrollToPosition(0);
                                        mGridView.setSelectedPositionSmooth(0);
                                        postDelayed(this::setHoverView, 500);
                                    } else {
                                        mGridView.setSelectedPositionSmooth(getRowLeftBorderPosition());
                                    }
                                }
                                return true;
                            }
                        }
                        break;
                    // UP: with the package list active, moves to the previous package and stops at
                    // the first one (no wrap). In the grid, moves up one row or to position 0. In
                    // the overlay, moves up one row and closes the overlay when it runs past the
                    // top.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        Log.d(TAG, "KEYCODE_PAGE_UP 1: " + !isPackageFocused);
                        if (!isFavViewOpened) {
                            if (isPackageFocused) {
                                if (packageListPosition > 0) {
                                    isPackageChangeInProgress = true;
                                    packageListPosition = packageListPosition - 1;
                                    onPackageChange();
                                }
                                isFavViewOpened = false;
                                mFavGridView.setVisibility(View.GONE);
                                return true;
                            }


                            // No channels means there is nothing to move to, so the key is
                            // consumed.
                            if (getActiveChannelCount() <= 0) {
                                return true;
                            }

                            // Any result at or above position 0 selects 0: position 5 gives -3 and
                            // position 8 gives 0, both selecting 0, while position 11 gives 3.
                            if ((mGridView.getSelectedPosition() - ROW_SIZE) <= 0) {
                                Log.d(TAG, "dispatchKeyEvent: " + ((mGridView.getSelectedPosition() + ROW_SIZE) > (getActiveChannelCount() - 1)));
                                mGridView.setSelectedPosition(0);
                                return true;

                            } else if ((mGridView.getSelectedPosition() - ROW_SIZE) > 0) {
                                mGridView.setSelectedPosition(mGridView.getSelectedPosition() - ROW_SIZE);
                                return true;
                            }
                        } else {
                            // Leaving the overlay from its top row closes it and selects the
                            // grid's last cell, then restores the label, page bar and orange
                            // border.
                            favIndex = favIndex - ROW_SIZE;
                            if (favIndex < 0) {
                                isFavViewOpened = false;
                                mFavGridView.setVisibility(View.GONE);
                                favIndex = 0;
                                Log.d(TAG, "KEYCODE_DPAD_UP isFavViewOpened: " + adapter.getItemCount());
                                int itemCount = adapter.getItemCount();
                                if (itemCount > 0) {
                                    mGridView.setSelectedPosition(itemCount - 1);
                                }
                                mNameView.setVisibility(View.VISIBLE);
                                pageCountView.setVisibility(View.VISIBLE);
                                mHoverView.setBorderColor(getResources().getColor(R.color.orange));
                                postDelayed(this::setHoverView, 300);
                                return true;
                            } else {
                                mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                                mFavGridView.setSelection(favIndex);
                            }
                        }
                        break;
                    // DOWN: with the package list active, moves to the next package and wraps from
                    // the last to the first. In the overlay, moves down one row and clamps to the
                    // last item.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        Log.d(TAG, "KEYCODE_DPAD_DOWN: ");
                        if (!isFavViewOpened) {
                            // Package list focused: move to the next package
                            if (isPackageFocused) {
                                isFavViewOpened = false;
                                mFavGridView.setVisibility(View.GONE);
                                // With 5 packages, index 3 goes to 4 and index 4 goes back to 0.
                                if (packageDataList.size() != packageListPosition + 1) {
                                    isPackageChangeInProgress = true;
                                    packageListPosition = packageListPosition + 1;
                                    onPackageChange();
                                    Log.i(TAG, "KEYCODE_DPAD_DOWN: " + packageListPosition);
                                } else {
                                    isPackageChangeInProgress = true;
                                    packageListPosition = 0;
                                    onPackageChange();
                                    Log.i(TAG, "KEYCODE_DPAD_DOWN packageListPosition=0: " + packageListPosition);
                                }
                                return true;
                            }
                            // Channel grid focused
                            Log.d(TAG, "KEYCODE_DPAD_DOWN dispatchKeyEvent: " + ((mGridView.getSelectedPosition() + 1) == channelList.size()));
                            Log.d(TAG, "KEYCODE_DPAD_DOWN1 dispatchKeyEvent: " + ((mGridView.getSelectedPosition() + ROW_SIZE) > (channelList.size() - 1)));
                            // On the last channel, DOWN wraps to 0 and plays it unless it is the
                            // add-to-favourites tile, and then still returns false.
                            if ((mGridView.getSelectedPosition() + 1) == channelList.size()) {
                                // Last item: wrap to first
                                mGridView.setSelectedPositionSmooth(0);
                                if (!channelList.get(0).getStreamId().equalsIgnoreCase("0")) {
                                    channelChange(false, true);
                                }
                                postDelayed(this::setHoverView, 310);
                            } else if ((mGridView.getSelectedPosition() + ROW_SIZE) > (channelList.size() - 1)) {
                                Log.d(TAG, "dispatchKeyEvent: " + ((mGridView.getSelectedPosition() + ROW_SIZE) > (channelList.size() - 1)));
                                mGridView.setSelectedPosition(channelList.size() - 1);
                                return true;
                            }
                            return false;
                        } else {
                            favIndex = favIndex + ROW_SIZE;
                            Log.d(TAG, "dispatchKeyEvent: favIndex " + favIndex + " --" + allChannelsFavList.size());
                            // In an overlay of 20 items, favIndex 15 gives 23, which is clamped to
                            // 19.
                            if (favIndex >= allChannelsFavList.size()) {
                                favIndex = allChannelsFavList.size() - 1;
                                mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                                Log.d(TAG, "dispatchKeyEvent: favIndex " + favIndex);
                                mFavGridView.setSelection(favIndex);
                            } else {
                                mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                                mFavGridView.setSelection(favIndex);
                            }
                        }
                        break;
                    // R makes the package list active. From the overlay, it first closes the
                    // overlay and puts the grid on its last cell. Otherwise, unless the package is
                    // named "All Channels", the grid switches to package 0 without playback before
                    // the list is marked active.
                    case KeyEvent.KEYCODE_R:
                        Log.d(TAG, "KEYCODE_R: " + !isPackageFocused);
                        if (isFavViewOpened) {
                            isFavViewOpened = false;
                            mFavGridView.setVisibility(View.GONE);
                            favIndex = 0;
                            Log.d(TAG, "KEYCODE_R isFavViewOpened: " + adapter.getItemCount());
                            mGridView.setSelectedPosition(adapter.getItemCount() - 1);
                            mNameView.setVisibility(View.VISIBLE);
                            pageCountView.setVisibility(View.VISIBLE);
                            mHoverView.setBorderColor(getResources().getColor(R.color.lb_grey));
                            postDelayed(this::setHoverView, 300);

                            isPackageFocused = true;
                            listView.setSelection(packageListPosition);
                            listView.setSelector(R.drawable.package_selected);
                            mHoverView.setBorderColor(getResources().getColor(R.color.lb_grey));
                        } else {
                            if (!(packageDataList.get(packageListPosition).getCategoryName().equals("All Channels"))) {
                                focusToPackageList();
                            }
                            isPackageFocused = true;
                            listView.setSelection(packageListPosition);
                            listView.setSelector(R.drawable.package_selected);
                            mHoverView.setBorderColor(getResources().getColor(R.color.lb_grey));
                        }
                        break;
                    // CENTER: with a move pending, it completes the move onto the selected cell
                    // and leaves move mode. With the package list active, it enters the selected
                    // package as RIGHT does. In the overlay it toggles the selected favourite. In
                    // the grid it opens the overlay from the add-to-favourites tile, or plays the
                    // channel and closes the view.
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        Log.d(TAG, "dispatchKeyEvent: KEYCODE_DPAD_CENTER: " + isPackageFocused);
                        if (moveSourceChannel != null) {
                            moveChannel(mGridView.getSelectedPosition(), channelList.get(mGridView.getSelectedPosition()));
                            ((ChannelsGridViewAdapter) mGridView.getAdapter()).setMoveChannelEnabled(false);
                        } else if (isPackageFocused) {
                            isFavViewOpened = false;
                            mFavGridView.setVisibility(View.GONE);
                            int pkgPos = listView.getSelectedItemPosition() >= 0
                                    ? listView.getSelectedItemPosition()
                                    : packageListPosition;

                            // Same guard as in the RIGHT handler; the only difference below is a
                            // single hover placement at 200 ms.
                            if (pkgPos == packageListPosition && channelList != null && !channelList.isEmpty()
                                    && packageDataList.size() > packageListPosition
                                    && channelList.get(0).getCategoryName() != null
                                    && channelList.get(0).getCategoryName().equals(
                                            packageDataList.get(packageListPosition).getCategoryName())) {
                                isPackageFocused = false;
                                listView.setSelector(R.drawable.package_not_selected);
                                mHoverView.setBorderColor(getResources().getColor(R.color.orange));
                                listView.setSelection(packageListPosition);
                                mGridView.requestFocus();
                                mGridView.requestFocusFromTouch();
                                postDelayed(this::setHoverView, 100);
                                return true;
                            }

                            isPackageFocused = false;
                            isFirstShown = true;
                            isPackageChangeInProgress = true;
                            mGridView.setAlpha(0f);
                            packageListPosition = pkgPos;
                            applyPackageChannels(packageDataList.get(packageListPosition), true, true);
                            listView.setSelector(R.drawable.package_not_selected);
                            mHoverView.setBorderColor(getResources().getColor(R.color.orange));
                            mGridView.requestFocus();
                            mGridView.requestFocusFromTouch();
                            postDelayed(this::setHoverView, 200);
                            postDelayed(() -> isPackageChangeInProgress = false, 400);
                            postDelayed(() -> mGridView.setAlpha(1f), 80);
                            return true;
                        } else {
                            if (isFavViewOpened) {
                                Log.d(TAG, "isFavViewOpened: " + isFavViewOpened);
                                addChannelToFav();
                            } else {
                                Log.d(TAG, "CENTER KEY: ELSE");
                                Log.d(TAG, "dispatchKeyEvent: KEYCODE_DPAD_CENTER: FALSE <==> Selected Index: " + mGridView.getSelectedPosition());
                                int selectedIndex = mGridView.getSelectedPosition();
                                // An empty list or an out-of-range selection consumes the key
                                // without doing anything.
                                if (channelList == null || selectedIndex < 0 || selectedIndex >= channelList.size()) {
                                    return true;
                                }

                                // Stream id "0" is the add-to-favourites tile
                                if (channelList.get(selectedIndex).getStreamId().equalsIgnoreCase("0")) {
                                    Log.d(TAG, "CENTER KEY: ELSE=>IF");
                                    isFavViewOpened = true;
                                    mFavGridView.setVisibility(View.VISIBLE);
                                    mFavGridView.setSelection(0);
                                    mFavGridView.requestFocus();
                                    mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                                    // Hide name and page indicator
                                    mNameView.setVisibility(View.GONE);
                                    pageCountView.setVisibility(View.GONE);
                                    mHoverView.setBorderColor(getResources().getColor(R.color.lb_grey));
                                } else {
                                    Log.d(TAG, "CENTER KEY: ELSE=>ELSE");
                                    isFavViewOpened = false;
                                    // channelChange(true, true) plays the selected cell (a button
                                    // click uses the selection, not 0) and dismisses the channel
                                    // view.
                                    channelChange(true, true);
                                    mFavGridView.setVisibility(View.GONE);
                                }
                            }
                        }
                        // After the grid and overlay branches, the centre key is reported
                        // unhandled and skips the default dispatch.
                        return false;
                    default: {
                        // Red or G opens the cache-clear confirmation owned by PlayerActivity; T
                        // or Y switches the grid to the last package in the list.
                        if ((event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED || event.getKeyCode() == KeyEvent.KEYCODE_G)) {
                            mPlayerActivity.showCacheClearConfirmDialog();
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_T || event.getKeyCode() == KeyEvent.KEYCODE_Y) {
                            Log.d(TAG, "dispatchKeyEvent: KEYCODE_T");
                            openFavouritePackage();
                        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
                            if (isFavViewOpened) {
                                favIndex = getFavPageDownPosition();
                                mFavGridView.setSelection(favIndex);
                                mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                            } else {
                                if (!isPackageFocused) {
                                    isFromPagePressed = true;
                                    int position = getPageDownPosition();
                                    mGridView.setSelectedPositionSmooth(position);
                                }
                            }
                            return true;
                        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT)) {
                            if (isFavViewOpened) {
                                favIndex = getFavPageUpPosition();
                                mFavGridView.setSelection(favIndex);
                                mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
                            } else {
                                if (!isPackageFocused) {
                                    isFromPagePressed = true;
                                    int position = getPageUpPosition();
                                    mGridView.setSelectedPositionSmooth(position);
                                }
                            }
                            return true;
                        }
                        break;
                    }

                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles the overlay's selected channel in the favourites table. An existing row is deleted
     * and the channel's favourite flag cleared; otherwise a row is inserted and the flag set. The
     * database work runs on a worker thread, and the list updates, toast and selection move happen
     * afterwards on the UI thread. In both cases the channel's category id, category name and
     * stream type are left holding the Favourites values.
     */
    private void addChannelToFav() {
        try {
            Channel selectedChannel = allChannelsFavList.get(favIndex);
            // A one-element array lets the worker lambda report which branch ran. onDone reads it
            // only after the worker has finished, because runDbWork posts onDone at the end of the
            // same thread.
            boolean[] removed = {false};
            runDbWork(() -> {
                FavChannelHelper favChannelHelper = new FavChannelHelper(mContext);
                ChannelHelper channelHelper = new ChannelHelper(mContext);
                if (favChannelHelper.isChannelAlreadyExists(Integer.parseInt(selectedChannel.getStreamId()))) {
                    removed[0] = true;
                    selectedChannel.setCategoryId("1234");
                    selectedChannel.setCategoryName("Favourites");
                    selectedChannel.setStreamType("Favourites");
                    favChannelHelper.deleteFavChannel(selectedChannel);
                    selectedChannel.setFavorite("0");
                    channelHelper.addToFav(selectedChannel, false);
                } else {
                    selectedChannel.setCategoryId("1234");
                    selectedChannel.setCategoryName("Favourites");
                    selectedChannel.setStreamType("Favourites");
                    favChannelHelper.insert(selectedChannel);
                    selectedChannel.setFavorite("1");
                    channelHelper.addToFav(selectedChannel, true);
                }
            }, () -> {
                try {
                    // The presenter, the overlay adapter and the grid adapter all take the change
                    // before the toast; the grid adapter is reloaded for the current package.
                    mPlayerPresenter.setFavToList(selectedChannel, selectedChannel);
                    ((FavChannelAdapter) mFavGridView.getAdapter()).addNewChannelToFavourite(selectedChannel);
                    ((ChannelsGridViewAdapter) mGridView.getAdapter()).setChannelItems(packageDataList.get(packageListPosition));
                    if (removed[0]) {
                        showToast(mContext, mContext.getString(R.string.fav_removed), false).show();
                    } else {
                        showToast(mContext, mContext.getString(R.string.fav_added), false).show();
                        // Move to the next item after adding to Favourites.
                        favSelectorGoToNextItem();
                    }
                    // The page count follows the size of the reloaded grid adapter.
                    int count = ((ChannelsGridViewAdapter) mGridView.getAdapter()).getItemCount();
                    mPageCount = getPageCount(count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the overlay selection by one and wraps to 0: with 10 items, index 9 becomes 10 and
     * then 0.
     */
    private void favSelectorGoToNextItem() {
        Log.d(TAG, "favSelectorGoToNextItem " + favIndex);
        favIndex = favIndex + 1;
        Log.d(TAG, "favSelectorGoToNextItem allChannelsFavList" + favIndex + "--" + allChannelsFavList.size());
        if (favIndex == allChannelsFavList.size()) {
            favIndex = 0;
            Log.d(TAG, "favSelectorGoToNextItem: favIndex " + favIndex);
            mFavGridView.setSelection(favIndex);
            mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
        } else {
            mFavGridView.setSelection(favIndex);
            mFavGridView.setSelector(R.drawable.add_favourite_orange_focus);
        }
    }


    /**
     * Builds a dialog with no title on a transparent background from app_dialog, and the message
     * template receives the channel name twice. Yes deletes the selected grid channel and closes
     * the dialog; No or a touch outside just closes it.
     */
    private void showDeleteConfirmDialog(String channelName, boolean isFromAllChannels) {
        String msg = String.format(Locale.US,
                mContext.getString(R.string.delete_channel_msg),
                channelName, channelName);
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(true);

        TextView titleTxt = dialog.findViewById(R.id.title_text);
        TextView contentTxt = dialog.findViewById(R.id.content_text);

        Button yesBtn = dialog.findViewById(R.id.button1);
        Button noBtn = dialog.findViewById(R.id.button2);

        yesBtn.setText(R.string.yes_txt);
        titleTxt.setText(getResources().getString(R.string.alert_msg));
        contentTxt.setText(msg);
        noBtn.setText(getResources().getString(R.string.no_txt));

        titleTxt.setTypeface(LoginPresenter.typefaceBook);
        contentTxt.setTypeface(LoginPresenter.typefaceBook);
        noBtn.setTypeface(LoginPresenter.typefaceBook);

        yesBtn.setOnClickListener(v -> {
            deleteChannelFromView(isFromAllChannels);
            dialog.dismiss();
        });
        noBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }


    /**
     * Deletes the channel at the grid's current selection from channelList and the overlay
     * adapter, and also from the presenter's full list when the request comes from All Channels,
     * then queues the database delete. If that channel was playing, playback moves to the channel
     * that took its slot, or to the new last channel when the last one was deleted.
     */
    private void deleteChannelFromView(boolean isFromAllChannels) {
        try {
            int position = mGridView.getSelectedPosition();
            Channel deleteChannel = channelList.get(position);
            channelList.remove(deleteChannel);
            favAdapter.deleteChannelFromView(deleteChannel);
            if (isFromAllChannels) {
                mPlayerPresenter.deleteChannelFromAllList(deleteChannel);
            }
            // Invalidate cache when channel is deleted

            mPlayerPresenter.invalidateChannelCache();

            Log.d(TAG, "deleteChannelFromView: ");
            // If the deleted channel was playing, play the next one
            if (mPlayerPresenter.mCurChannelIndex == position || ConfigUtil.getInstance(mContext).getLastPlayedChannelIndex() == position) {
                // Find the next channel to play (same index position or adjacent)
                int nextIndex = Math.min(position, Math.max(0, channelList.size() - 1));
                // Playing means either the presenter's index or the last played index in
                // ConfigUtil matched the deleted position. With 6 channels, deleting index 5
                // leaves 5 and gives min(5, 4) = 4; deleting index 2 gives 2, the channel that
                // moved into the slot; an emptied list gives 0.
                mPlayerPresenter.mCurChannelIndex = nextIndex;
                ConfigUtil.getInstance(mContext).setLastPlayedChannelIndex(nextIndex);

                // Nothing left to play
                if (channelList.isEmpty()) {
                    removeFromDataBase(deleteChannel, isFromAllChannels);
                    return;
                }

                // Play the next channel
                Channel nextChannel = channelList.get(nextIndex);
                Log.d(TAG, "deleteChannelFromView: " + mGridView.getSelectedPosition());
                Log.d(TAG, "channelList deleteChannelFromView: " + channelList.size());
                // The replacement is the add-to-favourites tile. If the tile is all that remains,
                // the grid switches to package 0; otherwise the first channel is played instead.
                if (nextChannel.getStreamId().equalsIgnoreCase("0")) {
                    if (channelList.size() < 2) {
                        packageListPosition = 0;
                        onPackageChange();
                    } else {
                        ConfigUtil.getInstance(mContext).setLastPlayedChannelIndex(0);
                        mPlayerPresenter.mCurChannelIndex = 0;
                        mPlayerPresenter.mChannels = (ArrayList<Channel>) channelList;
                        Channel firstChannel = channelList.get(0);
                        mPlayerActivity.openChannel(firstChannel);
                    }
                } else {
                    // The presenter shares channelList, so its indexes match the grid after the
                    // removal.
                    mPlayerPresenter.mChannels = (ArrayList<Channel>) channelList;
                    mPlayerActivity.openChannel(nextChannel);
                }

            }
            removeFromDataBase(deleteChannel, isFromAllChannels);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A delete from All Channels removes the channel row and, if present, its favourites row; a
     * delete from Favourites removes only the favourites row. Afterwards, on the UI thread, the
     * grid adapter is reloaded and the hover is placed again after 500 ms.
     */
    private void removeFromDataBase(Channel channel, boolean isFromAllChannels) {
        runDbWork(() -> {
            ChannelHelper helper = new ChannelHelper(mContext);
            FavChannelHelper favHelper = new FavChannelHelper(mContext);
            if (isFromAllChannels) {
                helper.deleteChannel(channel);
                if (favHelper.isChannelAlreadyExists(Integer.parseInt(channel.getStreamId()))) {
                    favHelper.deleteFavChannel(channel);
                }
            } else {
                favHelper.deleteFavChannel(channel);
            }
        }, () -> {
            ((ChannelsGridViewAdapter) mGridView.getAdapter()).setChannelItems(packageDataList.get(packageListPosition));
            postDelayed(this::setHoverView, 500);
        });
    }

    /**
     * Posts the list selection so it runs after pending layout and adapter changes; a position
     * outside the list's current count is ignored.
     */
    private void deferListViewSelection(final int position) {
        listView.post(() -> {
            if (listView == null || position < 0 || listView.getCount() <= position) {
                return;
            }
            listView.setSelection(position);
        });
    }

    /**
     * Returns the current channel count shown in the channel grid.
     */
    private int getActiveChannelCount() {
        return channelList != null ? channelList.size() : 0;
    }

    /**
     * Grid index of the channel currently playing in this category (0..count-1).
     */
    private int resolveGridIndexForPlayingChannel(List<Channel> list, int size) {
        // Lookup order: the presenter's playing channel matched by stream id in list, then the
        // presenter's current index, then the last played index in ConfigUtil, and 0 otherwise;
        // the two stored indexes count only if inside 0 to size-1. Example: if the playing stream
        // sits at index 3 of list, 3 is returned even when the stored indexes say otherwise.
        if (size <= 0) {
            return 0;
        }
        Channel playing = mPlayerPresenter != null ? mPlayerPresenter.getChannel() : null;
        if (playing != null && playing.getStreamId() != null && list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (playing.getStreamId().equalsIgnoreCase(list.get(i).getStreamId())) {
                    return i;
                }
            }
        }
        if (mPlayerPresenter != null) {
            int fromPresenter = mPlayerPresenter.getCurrentChannelIndex();
            if (fromPresenter >= 0 && fromPresenter < size) {
                return fromPresenter;
            }
        }
        int fromConfig = ConfigUtil.getInstance(mContext).getLastPlayedChannelIndex();
        if (fromConfig >= 0 && fromConfig < size) {
            return fromConfig;
        }
        return 0;
    }

    /**
     * Loads channels for a package and updates the grid. Optionally starts the first channel.
     */
    private void applyPackageChannels(Category category, boolean autoPlayFirst, boolean scrollToPlayingChannel) {
        // The package name is saved before the channels are loaded, so it changes even when the
        // package turns out to be empty.
        ConfigUtil.getInstance(mContext).setCurrentPackage(category.getCategoryName());
        channelList = mPlayerPresenter.getChannels(category);
        // The presenter gets a copy, so later in-place edits to channelList reach it only where
        // code reassigns mChannels, as moveChannel and deleteChannelFromView do.
        mPlayerPresenter.mChannels = channelList != null ? new ArrayList<>(channelList) : new ArrayList<Channel>();

        ((ChannelsGridViewAdapter) mGridView.getAdapter()).setChannelItems(category);

        int count = getActiveChannelCount();
        // The page count follows the package being shown: 32 channels give 1 page and 33 give 2.
        mPageCount = getPageCount(count);
        deferListViewSelection(packageListPosition);

        // Empty package: only the empty-state text is shown, the hover is hidden, and there is no
        // scroll or playback.
        if (count == 0) {
            noChannelTxt.setVisibility(View.VISIBLE);
            mNameView.setVisibility(View.GONE);
            pageCountView.setVisibility(View.GONE);
            mHoverView.setVisibility(View.GONE);
            return;
        }

        noChannelTxt.setVisibility(View.INVISIBLE);
        mNameView.setVisibility(View.VISIBLE);
        pageCountView.setVisibility(View.VISIBLE);

        if (scrollToPlayingChannel) {
            int targetIndex = resolveGridIndexForPlayingChannel(channelList, count);
            // Posted so the scroll runs after the adapter change has been applied; if the adapter
            // is empty by then, nothing happens.
            mGridView.post(() -> {
                if (mGridView.getAdapter() == null || mGridView.getAdapter().getItemCount() <= 0) {
                    return;
                }
                mGridView.scrollToPosition(targetIndex);
                mGridView.setSelectedPosition(targetIndex);
            });
            // Icons are prefetched only on the scroll-to-playing path.
            ChannelIconLoader.prefetchGridIcons(mContext, channelList, 48);
        }

        // Auto-play goes through channelChange(false, true), which plays position 0 and scrolls
        // back to it. It needs a grid selection, and a leading add-to-favourites tile (stream id
        // "0") prevents it.
        if (autoPlayFirst && !channelList.get(0).getStreamId().equalsIgnoreCase("0")) {
            channelChange(false, true);
        }
    }

    /**
     * Switches the grid to packageListPosition while the package list stays active (selected
     * drawable, grey border), and plays the package's first channel without scrolling to the
     * playing one. The grid is hidden for 80 ms, the hover is placed at 200 ms and the in-progress
     * flag is cleared at 400 ms; on an exception the flag is cleared at once.
     */
    private void onPackageChange() {
        try {
            isPackageChangeInProgress = true;
            isFirstShown = true;
            isPackageFocused = true;
            listView.setSelector(R.drawable.package_selected);
            mHoverView.setBorderColor(getResources().getColor(R.color.lb_grey));
            mGridView.setAlpha(0f);
            applyPackageChannels(packageDataList.get(packageListPosition), true, false);
            postDelayed(this::setHoverView, 200);
            postDelayed(() -> isPackageChangeInProgress = false, 400);
            postDelayed(() -> mGridView.setAlpha(1f), 80);
        } catch (Exception e) {
            e.printStackTrace();
            isPackageChangeInProgress = false;
        }
    }

    /**
     * Saves the grid selection and package name to ConfigUtil, then plays. A button click plays
     * the selected cell and closes the view; isBackToTop alone plays position 0 with a scroll;
     * with neither, the selected cell plays in place. Does nothing when there are no channels or
     * no selection.
     */
    private void channelChange(boolean isButtonClick, boolean isBackToTop) {
        if (getActiveChannelCount() > 0 && mGridView.getSelectedPosition() >= 0) {
            ConfigUtil.getInstance(mContext).setChannelPosition(mGridView.getSelectedPosition());
            Log.d(TAG, "channelChange PACKAGE_NAME: " + listViewAdapter.getCategoryList().get(packageListPosition).getCategoryName() + "\nChannel Index: " + mGridView.getSelectedPosition());
            ConfigUtil.getInstance(mContext).setCurrentPackage(listViewAdapter.getCategoryList().get(packageListPosition).getCategoryName());
            Log.d(TAG, "channelChange: " + isButtonClick + "--" + isBackToTop + "--" + mGridView.getSelectedPosition());
            setSelection(isButtonClick ? mGridView.getSelectedPosition() : isBackToTop ? 0 : mGridView.getSelectedPosition(), isBackToTop);
            if (isButtonClick) {
                mPlayerActivity.dismissChannelsView();
            }
        }
    }

    /**
     * Plays the channel at pos in the grid adapter's own list, not channelList, and ignores an
     * empty list or a pos outside it. The presenter's index is updated and saved before the
     * channel opens. The smooth scroll and the delayed hover happen only with isBackToTop.
     */
    public void setSelection(int pos, boolean isBackToTop) {
        ChannelsGridViewAdapter gridAdapter = (ChannelsGridViewAdapter) mGridView.getAdapter();
        List<Channel> channels = gridAdapter.getChannelItems();
        if (channels == null || channels.isEmpty() || pos < 0 || pos >= channels.size()) {
            return;
        }
        if (isBackToTop) {
            mGridView.setSelectedPositionSmooth(pos);
        }
        mPlayerPresenter.mCurChannelIndex = pos;
        mPlayerPresenter.saveLastPlayedChannel();
        mPlayerActivity.openChannel(channels.get(pos));
        if (isBackToTop) {
            postDelayed(this::setHoverView, 500);
        }
    }

    private boolean isRowLeftBorder() {
        // In Java -1 % 8 is -1, so "no selection" is not a left border; the DPAD_LEFT handler
        // checks for -1 separately.
        int column = mGridView.getSelectedPosition() % ROW_SIZE;
        // For example, 16 % 8 = 0, so position 16 is a left border, while 17 is not.
        return column == 0;
    }

    /**
     * True at column 7 or on the last channel, even in the middle of a row: with 20 channels,
     * position 19 (column 3) counts as the right edge, as do 7 and 15. False with no channels or
     * no selection.
     */
    private boolean isRowRightBorder() {
        int channelCount = getActiveChannelCount();
        if (channelCount <= 0) {
            return false;
        }
        int pos = mGridView.getSelectedPosition();
        if (pos < 0) {
            return false;
        }
        return pos % ROW_SIZE == ROW_SIZE - 1 || (pos == channelCount - 1);
    }

    /**
     * True only for position 0.
     */
    private boolean isMinimumPosition() {
        return (mGridView.getSelectedPosition() == 0);
    }

    /**
     * True when the last channel is selected; false for an empty list.
     */
    private boolean isMaximumPosition() {
        int count = getActiveChannelCount();
        return count > 0 && (mGridView.getSelectedPosition() == (count - 1));
    }

    /**
     * True when no channel sits a full row below the selection: with 20 channels, position 12
     * gives 20 > 19 and counts as the bottom, while position 11 gives 19 and does not. An empty
     * list counts as the bottom.
     */
    private boolean isColumnBottom() {
        int channelCount = getActiveChannelCount();
        if (channelCount <= 0) {
            return true;
        }
        return (mGridView.getSelectedPosition() + ROW_SIZE) > (channelCount - 1);
    }

    /**
     * The selection plus seven, capped at the last channel: position 8 with 12 channels gives
     * min(15, 11) = 11. Returns 0 for an empty list.
     */
    private int getRowRightBorderPosition() {
        int channelCount = getActiveChannelCount();
        if (channelCount <= 0) {
            return 0;
        }
        return Math.min(mGridView.getSelectedPosition() + ROW_SIZE - 1, channelCount - 1);
    }

    /**
     * From column 7 it returns the row start, so 15 - 7 = 8. Otherwise it returns the channel
     * count minus its remainder by eight, so 20 channels give 20 - 4 = 16. Returns 0 for an empty
     * list.
     */
    private int getRowLeftBorderPosition() {
        int channelCount = getActiveChannelCount();
        if (channelCount <= 0) {
            return 0;
        }
        if ((mGridView.getSelectedPosition() % ROW_SIZE) == ROW_SIZE - 1) {
            return mGridView.getSelectedPosition() - (ROW_SIZE - 1);
        } else {
            int mod = channelCount % ROW_SIZE;
            return channelCount - mod;
        }
    }

    /**
     * One page back, floored at 0: position 40 gives 8, and position 10 gives 0.
     */
    private int getPageUpPosition() {
        int position = mGridView.getSelectedPosition() - PAGE_SIZE;
        if (position < 0) {
            position = 0;
        }
        return position;
    }

    /**
     * One page forward, capped at the last channel: position 10 with 30 channels gives min(42, 29)
     * = 29. Returns 0 for an empty list.
     */
    private int getPageDownPosition() {
        int channelCount = getActiveChannelCount();
        if (channelCount <= 0) {
            return 0;
        }
        return Math.min(mGridView.getSelectedPosition() + PAGE_SIZE, channelCount - 1);
    }

    /**
     * Reads the overlay position from mFavGridView rather than favIndex, then moves a page forward
     * and clamps to the last overlay item: 5 with 20 items gives 37, which is clamped to 19.
     */
    private int getFavPageDownPosition() {
        int position = mFavGridView.getSelectedItemPosition() + PAGE_SIZE;
        position = position < allChannelsFavList.size() ? position : allChannelsFavList.size() - 1;
        return position;
    }

    /**
     * The overlay position one page back, floored at 0: 40 gives 8.
     */
    private int getFavPageUpPosition() {
        int position = mFavGridView.getSelectedItemPosition() - PAGE_SIZE;
        Log.d(TAG, "getFavPageUpPosition: " + position);
        if (position < 0) {
            position = 0;
        }
        return position;
    }

    /**
     * Builds a custom toast from toast_txt, anchored at the bottom 40 px up, but does not show it;
     * callers call show().
     */
    public Toast showToast(Context context, String str, boolean isLong) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_txt, findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.text);
        text.setText(str);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 40);
        toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(layout);
        return toast;
    }

    /**
     * Places the hover on the grid's selected cell; if that cell has no laid-out view, the
     * two-argument overload does nothing.
     */
    public void setHoverView() {
        setHoverView(mGridView.getLayoutManager().findViewByPosition(mGridView.getSelectedPosition()), mGridView.getSelectedPosition());
    }


    /**
     * Ceiling division by PAGE_SIZE: 64 gives 2, 65 gives 3, and 0 gives 0.
     */
    private int getPageCount(int count) {

        return count % PAGE_SIZE == 0 ? count / PAGE_SIZE : count / PAGE_SIZE + 1;
    }

    /**
     * Index 31 gives page 1, and index 32 gives page 2.
     */
    private int getCurrentPage(int index) {
        return index / PAGE_SIZE + 1;
    }

    /**
     * Sizes and positions the hover image over the cell from its on-screen rectangle, then shows
     * the channel's icon. Example: a 100 x 80 cell at left 300, top 200, right 400, bottom 280
     * gives margins of 20 and 40 and a rectangle from (280 - leftOffset, 140) to (430, 320). That
     * yields a hover width of 150 + leftOffset - leftOffset = 150, a height of 180 - 10 = 170, a
     * left margin of 280 - leftOffset and a top margin of 140 - topOffset.
     */
    private void setHoverView(View view, int position) {
        if (view != null) {
            try {
                Rect hoverViewOriginRect = new Rect();
                RelativeLayout.LayoutParams hoverViewLp = ((RelativeLayout.LayoutParams) this.mHoverView.getLayoutParams());
                view.getGlobalVisibleRect(hoverViewOriginRect);
                int widthMargin = (int) (view.getWidth() * 0.2);
                int heightMargin = (int) (view.getHeight() * 0.5);
                int leftOffset = 0, topOffset = 0;
                // Only topOffset depends on the activity's screenHeight; leftOffset uses the same
                // dimension in both branches.
                if (mPlayerActivity.screenHeight > 672) {
                    leftOffset = (int) getResources().getDimension(com.intuit.sdp.R.dimen._127sdp);
                    topOffset = (int) getResources().getDimension(com.intuit.sdp.R.dimen._62sdp); // height diff need to adjust
                } else {
                    leftOffset = (int) getResources().getDimension(com.intuit.sdp.R.dimen._127sdp);
                    topOffset = (int) getResources().getDimension(com.intuit.sdp.R.dimen._47sdp); // height diff need to adjust
                }
                Rect r = new Rect(hoverViewOriginRect.left - widthMargin - leftOffset, hoverViewOriginRect.top - heightMargin - 20, hoverViewOriginRect.right + widthMargin + 10, hoverViewOriginRect.bottom + heightMargin);
                hoverViewLp.width = r.width() - leftOffset;
                hoverViewLp.height = r.height() - 10;
                hoverViewLp.leftMargin = r.left;
                hoverViewLp.topMargin = r.top - topOffset;

                mHoverView.setLayoutParams(hoverViewLp);
                // position must index channelList. Otherwise the exception lands in the catch
                // below after the layout params are already applied, so the hover moves but keeps
                // its previous image.
                String streamIcon = channelList.get(position).getStreamIcon();
                // The add-to-favourites tile (stream id "0") shows a fixed icon. Other channels
                // load their icon URL, or the default thumbnail when the URL is blank.
                if(channelList.get(position).getStreamId().equalsIgnoreCase("0") ){
                    ChannelIconLoader.cancel(mHoverView);
                    mHoverView.setImageResource(R.drawable.add_favourite_icon);
                }else {
                    if (streamIcon != null && streamIcon.trim().length() > 0) {
                        ChannelIconLoader.loadLargeThumb(getContext(), mHoverView, streamIcon);
                    } else {
                        ChannelIconLoader.cancel(mHoverView);
                        mHoverView.setImageResource(R.drawable.def_channel_thumb);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void hideHoverView() {
    }

    /**
     * Switches the grid to package 0 with no playback and no scroll while keeping the package list
     * active.
     */
    private void toAllPackageChange() {
        try {
            isFirstShown = true;
            isPackageFocused = true;
            mHoverView.setBorderColor(getResources().getColor(R.color.lb_grey));
            listView.setSelector(R.drawable.package_selected);
            packageListPosition = 0;
            applyPackageChannels(packageDataList.get(0), false, false);
            postDelayed(this::hideHoverView, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from the R key; it delegates to toAllPackageChange, so the grid ends on package 0.
     */
    public void focusToPackageList() {
        toAllPackageChange();
    }

    /**
     * Selects the last entry of packageDataList and switches to it, with playback, through
     * onPackageChange.
     */
    public void openFavouritePackage() {
        try {
            packageListPosition = packageDataList.size() - 1;
            Log.d(TAG, "openFavouritePackage: " + packageListPosition);
            isPackageFocused = true;
            onPackageChange();
        } catch (Exception e) {
            Log.e(TAG, "openFavouritePackage: ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Re-syncs package tabs from presenter.
     */
    private void syncPackageListFromPresenter() {
        // A null or empty category list from the presenter leaves the current list and position
        // untouched. Otherwise the list adapter is rebuilt, and a position past the new end resets
        // to 0.
        if (mPlayerPresenter == null) {
            return;
        }
        List<Category> fromPresenter = mPlayerPresenter.getCategories();
        if (fromPresenter == null || fromPresenter.isEmpty()) {
            return;
        }
        packageDataList = fromPresenter;
        if (packageListPosition >= packageDataList.size()) {
            packageListPosition = 0;
        }
        listViewAdapter = new ListViewAdapter(packageDataList, mContext);
        listView.setAdapter(listViewAdapter);
        deferListViewSelection(packageListPosition);
    }

    /**
     * Reloads channels for the selected package from the presenter.
     */
    public void reloadFromPresenter() {
        // Reloads without playback and scrolls the grid to the playing channel.
        if (mPlayerPresenter == null) {
            return;
        }
        syncPackageListFromPresenter();
        if (packageDataList == null || packageDataList.isEmpty()) {
            return;
        }
        applyPackageChannels(packageDataList.get(packageListPosition), false, true);
    }

    /**
     * Gives D-pad focus to the channel grid.
     */
    public void requestFocusOnChannelGrid() {
        // Posted so focus is requested after pending layout.
        if (mGridView == null) {
            return;
        }
        mGridView.post(() -> {
            mGridView.requestFocus();
            mGridView.requestFocusFromTouch();
        });
    }

    /**
     * Re-syncs packages and positions the grid on the last package's playing channel.
     * Does not start playback.
     */
    public void prepareChannelGridForShow() {
        // If the presenter's last package index falls outside the synced list, the grid is left
        // unchanged. Otherwise the grid side is made active before the reload.
        try {
            syncPackageListFromPresenter();
            packageListPosition = mPlayerPresenter.getLastPackageIndex();
            if (packageListPosition < 0 || packageListPosition >= packageDataList.size()) {
                return;
            }
            isPackageFocused = false;
            listView.setSelector(R.drawable.package_not_selected);
            mHoverView.setBorderColor(getResources().getColor(R.color.orange));
            applyPackageChannels(packageDataList.get(packageListPosition), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void focusToChannel() {
        try {
            // After 150 ms, makes the grid side active, resyncs the packages, and reloads the
            // current package scrolled to the playing channel without playback. It then places the
            // hover on the selection as it stands at that moment.
            timerHandler.postDelayed(() -> {
                isPackageFocused = false;
                listView.setSelector(R.drawable.package_not_selected);
                mHoverView.setBorderColor(getResources().getColor(R.color.orange));
                syncPackageListFromPresenter();
                applyPackageChannels(packageDataList.get(packageListPosition), false, true);
                setHoverView();
            }, 150);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs DB work off the main thread, then posts onDone on the UI thread.
     */
    private void runDbWork(Runnable dbWork, Runnable onDone) {
        // Starts a new thread for each call. Exceptions from dbWork are logged and onDone is still
        // posted, so UI refreshes follow failed writes too. onDone goes through View.post and runs
        // on the UI thread.
        new Thread(() -> {
            try {
                dbWork.run();
            } catch (Exception e) {
                Log.e(TAG, "db work failed", e);
            }
            if (onDone != null) {
                post(onDone);
            }
        }).start();
    }

}
