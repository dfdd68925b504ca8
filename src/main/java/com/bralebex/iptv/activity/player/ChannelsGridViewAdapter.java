/*
 * Shows the channels of one category as a grid of thumbnail cards in a RecyclerView and opens the
 * chosen channel on click. The list comes from the presenter's getChannels(Category), and each
 * setChannelItems call writes the new list back into the presenter's mChannels, so both hold the
 * same list object afterwards. Reapplying a category whose stream ids have not changed is skipped
 * by comparing a stream-id signature, which avoids a full rebind. A move is applied through the
 * four-argument setChannelItems, which marks the moved card to fade in on its next bind. Focus
 * changes scale the card and switch its border between a grey idle style and a highlight coloured
 * by the move-mode flag.
 */
package com.bralebex.iptv.activity.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.util.ChannelIconLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class ChannelsGridViewAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Uses the numeric stream id as the stable id, falling back to the stream id's hash code
     * and finally to the position.
     */
    @Override
    public long getItemId(int position) {
        // Reads the field once so the bounds check and the get below both use the same list.
        ArrayList<Channel> list = channelList;
        if (list == null || position < 0 || position >= list.size()) {
            return position;
        }
        Channel c = list.get(position);
        if (c == null || c.getStreamId() == null) {
            return position;
        }
        try {
            // A numeric id such as "1205" becomes 1205, and a non-numeric id falls back to its
            // hash code widened to long.
            return Long.parseLong(c.getStreamId());
        } catch (NumberFormatException e) {
            return c.getStreamId().hashCode();
        }
    }

    private PlayerActivity playerActivity;
    public ArrayList<Channel> channelList;
    private PlayerPresenter mPlayerPresenter;
    /**
     * -1 means no pending move animation; onBindViewHolder resets it to -1 after the fade has
     * played once.
     */
    private int sourceIndex;
    private int targetIndex;
    /**
     * Stays -1 until some card gains focus, and holds the bind-time position of the last focused
     * card; losing focus does not clear it.
     */
    private int lastFocusedPosition = -1;
    Animation fadeInAnimation;
    /**
     * Picks the focused border colour in setHoverView: green while moving channels, orange
     * otherwise.
     */
    public boolean isMoveChannelEnabled;
    /**
     * Avoids a full {@link #notifyDataSetChanged()} rebind when the same channel list is reapplied.
     */
    private String lastChannelListSignature = "";
    /**
     * Paired with lastChannelListSignature; a null category is stored as "".
     */
    private String lastCategoryId = "";

    public ChannelsGridViewAdapter(PlayerPresenter playerPresenter, PlayerActivity playerActivity, Category category) {
        sourceIndex = -1;
        targetIndex = -1;
        this.mPlayerPresenter = playerPresenter;
        this.playerActivity = playerActivity;
        this.channelList = playerPresenter.getChannels(category);
        fadeInAnimation = AnimationUtils.loadAnimation(playerActivity, R.anim.fade_in);
        // Stable ids depend on getItemId giving each channel the same id across rebinds.
        setHasStableIds(true);
    }

    public void setMoveChannelEnabled(boolean isMoveChannelEnabled) {
        this.isMoveChannelEnabled = isMoveChannelEnabled;
        // A full rebind lets a card that keeps its focus repaint its border in the new mode's
        // colour.
        notifyDataSetChanged();
    }

    public void setChannelItems(Category category) {
        ArrayList<Channel> newList = mPlayerPresenter.getChannels(category);
        String newCatId = category != null ? category.getCategoryId() : "";
        // For example, category "12" reapplied with stream ids still "5|7|" returns here without
        // notifying, so cards and focus stay as they are.
        if (newCatId.equals(lastCategoryId) && isSameChannelListSignature(newList, lastChannelListSignature)) {
            return;
        }
        lastCategoryId = newCatId;
        lastChannelListSignature = buildChannelListSignature(newList);
        this.channelList = newList;
        // The presenter and the adapter now hold the same list object, so later changes to one are
        // seen by the other.
        this.mPlayerPresenter.mChannels = this.channelList;
        notifyDataSetChanged();
    }

    /**
     * Stores sourceIndex so the card at that position fades in on its next bind; lastCategoryId is
     * left unchanged, and refreshing the signature lets a later same-category call with this order
     * skip the rebind.
     */
    public void setChannelItems(int position, ArrayList<Channel> modifiedChannelList, int sourceIndex, int targetIndex) {
        this.channelList = modifiedChannelList;
        this.sourceIndex = sourceIndex;
        this.targetIndex = targetIndex;
        this.mPlayerPresenter.mChannels = this.channelList;
        lastChannelListSignature = buildChannelListSignature(modifiedChannelList);
        notifyDataSetChanged();
    }

    private static boolean isSameChannelListSignature(ArrayList<Channel> list, String expected) {
        if (expected == null) {
            return false;
        }
        return expected.equals(buildChannelListSignature(list));
    }

    /**
     * Joins the stream ids with '|' and skips null channels and null ids, so ids "5" and "7" give
     * "5|7|"; a null or empty list gives "". The capacity of 12 chars per channel is only a
     * presize.
     */
    private static String buildChannelListSignature(List<Channel> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(list.size() * 12);
        for (Channel c : list) {
            if (c == null || c.getStreamId() == null) {
                continue;
            }
            sb.append(c.getStreamId()).append('|');
        }
        return sb.toString();
    }

    public List<Channel> getChannelItems() {
        return this.channelList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channels_grid_view, parent, false);
        // The adapter itself handles clicks; onClick finds the channel through the tag that
        // setChannel puts on the card.
        view.setOnClickListener(this);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Skips positions that no longer exist in the current list.
        if (channelList == null || position < 0 || position >= channelList.size()) {
            return;
        }

        ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
        final ImageView imageView = channelViewHolder.getThumb();
        final RoundedImageView cardHolder = (RoundedImageView) imageView;

        // The listener is replaced on every bind, so it captures this bind's position and card.
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            final float targetScale = hasFocus ? 1.10f : 1.00f;
            final float targetElevation = hasFocus ? 8f : 0f;

            // The focused card grows to 1.10 over 160 ms, and elevation 8 draws it above its
            // neighbours while it is scaled.
            view.setElevation(targetElevation);
            cardHolder.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .setDuration(160)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            if (hasFocus) {
                lastFocusedPosition = position;
                setHoverView(cardHolder, true);
            } else {
                setHoverView(cardHolder, false);
            }
        });

        final Channel channel = channelList.get(position);


        // Stream id "0" shows the add-favourite drawable instead of a network icon, after
        // ChannelIconLoader.cancel is called on the view.
        if (channel.getStreamId().equalsIgnoreCase("0")) {
            ChannelIconLoader.cancel(imageView);
            imageView.setImageResource(R.drawable.add_favourite_icon);
        } else {
            ChannelIconLoader.loadGridThumb(imageView.getContext(), imageView, channel.getStreamIcon());
        }
        // A recycled card may still carry a hover border, so every bind sets it from the card's
        // focus; a card that keeps its focus through the rebind keeps its border in the mode's
        // colour.
        setHoverView(cardHolder, holder.itemView.hasFocus());
        // Fades in the moved card once; sourceIndex is reset so later binds of this position do
        // not replay the animation.
        if (sourceIndex != -1 && position == sourceIndex) {
            imageView.startAnimation(fadeInAnimation);
            sourceIndex = -1;
            setHoverView(cardHolder, holder.itemView.hasFocus());
        }
        // Sets the tag that onClick reads to open this channel.
        channelViewHolder.setChannel(channel);

    }


    /**
     * Border widths are density-scaled, so at density 2.0 a focused card gets a 6 px border and an
     * idle one 2 px; corner radius and padding are raw pixel values.
     */
    void setHoverView(RoundedImageView cardHolder, boolean isHover) {

        float scale = playerActivity.getResources().getDisplayMetrics().density;


        if (isHover) {
            cardHolder.setBorderWidth(3f * scale);
            cardHolder.setCornerRadius(8f);
            cardHolder.setPadding(1, 1, 1, 1);
            if (isMoveChannelEnabled) {
                cardHolder.setBorderColor(playerActivity.getResources().getColor(R.color.green));
            } else {
                cardHolder.setBorderColor(playerActivity.getResources().getColor(R.color.orange));
            }
        } else {
            // normal state
            cardHolder.setBorderWidth(1f * scale);
            cardHolder.setCornerRadius(10f);
            cardHolder.setPadding(2, 2, 2, 2);
            cardHolder.setBorderColor(playerActivity.getResources().getColor(R.color.lb_grey));
        }
    }

    /**
     * Returns -1 if no card has been focused since the adapter was created.
     */
    public int getFocusedPosition() {
        return lastFocusedPosition;
    }

    @Override
    public int getItemCount() {
        return this.channelList == null ? 0 : this.channelList.size();
    }

    /**
     * Cancels the pending icon load for the recycled card.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ChannelIconLoader.cancelRequest(((ChannelViewHolder) holder).getThumb());
        super.onViewRecycled(holder);
    }

    @Override
    public void onClick(View v) {
        final Channel channel = (Channel) v.getTag();
        playerActivity.openChannel(channel);
        // The channel is opened through the activity first, then the presenter closes the channel
        // grid.
        mPlayerPresenter.dismissChannelsView();
    }

    /**
     * Keeps the thumbnail view so binds and recycling do not look it up again.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private RoundedImageView thumb;

        ChannelViewHolder(View itemView) {

            super(itemView);
            this.itemView = itemView;
            this.thumb = itemView.findViewById(R.id.thumb);
        }

        void setChannel(Channel channel) {
            itemView.setTag(channel);
        }

        ImageView getThumb() {
            return thumb;
        }
    }
}
