/*
 * Loads channel logos into ImageViews through one lazily built Picasso instance, plus a separate
 * byte-sized LruCache of decoded bitmaps keyed by size, pixel size and URL. load first checks the
 * view's tags and the decoded cache, and only then starts a Picasso request; LoadCallback writes
 * the result into the cache and marks the view as loaded. Two view tags, the bound URL and a
 * loaded flag, are shared by load, cancel and the callbacks, so a result that arrives after the
 * view was rebound to another URL is ignored. prefetchGridIcons fills the same cache ahead of time
 * through BitmapCacheTarget. Pixel sizes are computed once from dimension resources and then kept
 * in static fields.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.data.bean.Channel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

/**
 * Loads channel logos with a stable skeleton underlay, a memory-decoded cache,
 * and grid prefetch.
 */
public final class ChannelIconLoader {

    /** Heap budget for decoded channel logos (~16 MiB). */
    private static final int MEMORY_CACHE_MAX_BYTES = 16 * 1024 * 1024;

    /**
     * Built on first use from the first caller's application context and shared by every later
     * load, prefetch and cancel.
     */
    private static Picasso picasso;
    /**
     * Separate from Picasso's own memory cache; it holds bitmaps already decoded at the exact
     * target size.
     */
    private static LruCache<String, Bitmap> decodedBitmapCache;
    /**
     * A value of -1 or lower means not computed yet; resolveSizePx fills it once, and it is then
     * reused for the life of the process.
     */
    private static int gridThumbPx = -1;
    private static int favThumbPx = -1;
    private static int largeThumbPx = -1;

    private ChannelIconLoader() {
    }

    /**
     * Chooses both the decode size and the placeholder drawable.
     */
    public enum Size {
        GRID,
        FAV,
        LARGE
    }

    public static void loadGridThumb(Context context, ImageView imageView, String iconUrl) {
        load(context, imageView, iconUrl, Size.GRID);
    }

    public static void loadFavThumb(Context context, ImageView imageView, String iconUrl) {
        load(context, imageView, iconUrl, Size.FAV);
    }

    public static void loadLargeThumb(Context context, ImageView imageView, String iconUrl) {
        load(context, imageView, iconUrl, Size.LARGE);
    }

    public static void load(Context context, ImageView imageView, String iconUrl, Size size) {
        // A null context or view makes the call do nothing; the view is left untouched.
        if (context == null || imageView == null) {
            return;
        }

        final int skeletonRes = skeletonDrawable(size);
        final int errorRes = errorDrawable(size);

        // A blank URL shows the skeleton and cancels any earlier request, so an old logo cannot
        // arrive late.
        if (iconUrl == null || iconUrl.trim().isEmpty()) {
            showMissingLogo(imageView, skeletonRes);
            return;
        }

        final String resolvedUrl = iconUrl.trim();
        // When the view is rebound to the same URL that already finished loading, nothing is done,
        // which avoids flashing the skeleton.
        if (isAlreadyShowingLoadedLogo(imageView, resolvedUrl)) {
            return;
        }

        int sizePx = resolveSizePx(context, size);
        // For example, GRID at 180 px gives the key "GRID:180:" followed by the URL, so one URL
        // can have several entries at different sizes.
        String cacheKey = cacheKey(resolvedUrl, size, sizePx);

        Bitmap cached = getDecodedCache().get(cacheKey);
        // A recycled bitmap cannot be drawn, so it falls through to a fresh network or disk load.
        if (cached != null && !cached.isRecycled()) {
            applyLoadedBitmap(imageView, resolvedUrl, cached);
            return;
        }

        // The URL tag is set before the request starts; LoadCallback compares against it to ignore
        // results for a URL the view no longer shows.
        bindUrl(imageView, resolvedUrl);
        markLoading(imageView);
        showSkeleton(imageView, skeletonRes);

        // Decodes into a square box of sizePx; centerInside keeps the aspect ratio, so the result
        // fits inside that box.
        getPicasso(context)
                .load(resolvedUrl)
                .resize(sizePx, sizePx)
                .centerInside()
                .placeholder(skeletonRes)
                .error(errorRes)
                .into(imageView, new LoadCallback(imageView, resolvedUrl, cacheKey, skeletonRes));
    }

    /**
     * Warms the decoded cache for the first {@code limit} channels.
     */
    public static void prefetchGridIcons(Context context, List<Channel> channels, int limit) {
        if (context == null || channels == null || channels.isEmpty() || limit <= 0) {
            return;
        }
        // Uses the application context so that a long prefetch does not keep an Activity.
        Context app = context.getApplicationContext();
        int sizePx = resolveSizePx(app, Size.GRID);
        // Bounds the loop. For example, a limit of 20 with 8 channels prefetches at most 8 icons.
        int end = Math.min(limit, channels.size());
        for (int i = 0; i < end; i++) {
            Channel channel = channels.get(i);
            if (channel == null) {
                continue;
            }
            String url = channel.getStreamIcon();
            if (url == null || url.trim().isEmpty()) {
                continue;
            }
            url = url.trim();
            // Uses the GRID size and key format, so a later loadGridThumb for the same URL finds
            // the entry.
            String cacheKey = cacheKey(url, Size.GRID, sizePx);
            if (getDecodedCache().get(cacheKey) != null) {
                continue;
            }
            // Decodes at the same size and scaling as load; the bitmap only goes into the decoded
            // cache and never into a view.
            getPicasso(app)
                    .load(url)
                    .resize(sizePx, sizePx)
                    .centerInside()
                    .into(new BitmapCacheTarget(cacheKey));
        }
    }

    /**
     * Empties only the decoded cache; Picasso's own memory cache is left as it is.
     */
    public static void clearMemoryCache() {
        if (decodedBitmapCache != null) {
            decodedBitmapCache.evictAll();
        }
    }

    public static void cancelRequest(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        getPicasso(imageView.getContext()).cancelRequest(imageView);
    }

    /** Stops any in-flight load and clears URL tags so late callbacks cannot touch this view. */
    public static void cancel(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Cancels first, so a callback already queued then fails the URL-tag check.
        cancelRequest(imageView);
        imageView.setTag(R.id.tag_channel_icon_url, null);
        imageView.setTag(R.id.tag_channel_icon_loaded, Boolean.FALSE);
    }

    /**
     * True only when the bound URL matches and the loaded flag is Boolean.TRUE; a null tag counts
     * as not loaded.
     */
    private static boolean isAlreadyShowingLoadedLogo(ImageView imageView, String resolvedUrl) {
        if (!resolvedUrl.equals(imageView.getTag(R.id.tag_channel_icon_url))) {
            return false;
        }
        return Boolean.TRUE.equals(imageView.getTag(R.id.tag_channel_icon_loaded));
    }

    private static void bindUrl(ImageView imageView, String resolvedUrl) {
        imageView.setTag(R.id.tag_channel_icon_url, resolvedUrl);
    }

    private static void markLoading(ImageView imageView) {
        imageView.setTag(R.id.tag_channel_icon_loaded, Boolean.FALSE);
    }

    private static void markLoaded(ImageView imageView) {
        imageView.setTag(R.id.tag_channel_icon_loaded, Boolean.TRUE);
    }

    /**
     * Binds the URL before setting the bitmap, so the tags match what is shown.
     */
    private static void applyLoadedBitmap(ImageView imageView, String resolvedUrl, Bitmap bitmap) {
        bindUrl(imageView, resolvedUrl);
        imageView.setImageBitmap(bitmap);
        markLoaded(imageView);
    }

    private static void showSkeleton(ImageView imageView, int skeletonRes) {
        imageView.setImageResource(skeletonRes);
    }

    /**
     * Sets the URL tag to "" instead of null; no trimmed non-empty URL can equal "", so any later
     * callback is ignored.
     */
    private static void showMissingLogo(ImageView imageView, int skeletonRes) {
        cancelRequest(imageView);
        imageView.setTag(R.id.tag_channel_icon_url, "");
        markLoading(imageView);
        showSkeleton(imageView, skeletonRes);
    }

    /**
     * Built with Picasso's own memory LruCache, sized by Picasso from the application context.
     */
    private static Picasso getPicasso(Context context) {
        if (picasso == null) {
            Context app = context.getApplicationContext();
            picasso = new Picasso.Builder(app)
                    .memoryCache(new com.squareup.picasso.LruCache(app))
                    .build();
        }
        return picasso;
    }

    private static LruCache<String, Bitmap> getDecodedCache() {
        if (decodedBitmapCache == null) {
            // sizeOf returns bytes, so the 16 MiB limit counts bitmap bytes and not entries. For
            // example, a 180×180 ARGB_8888 bitmap costs 180·180·4 = 129,600 bytes.
            decodedBitmapCache = new LruCache<String, Bitmap>(MEMORY_CACHE_MAX_BYTES) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
        return decodedBitmapCache;
    }

    private static String cacheKey(String url, Size size, int sizePx) {
        return size.name() + ':' + sizePx + ':' + url;
    }

    /**
     * GRID and FAV use the skeleton drawable; LARGE falls back to def_channel_thumb.
     */
    private static int skeletonDrawable(Size size) {
        if (size != Size.GRID && size != Size.FAV) {
            return R.drawable.def_channel_thumb;
        }
        return R.drawable.channel_logo_skeleton;
    }

    /**
     * An error shows the same drawable as the placeholder for each size.
     */
    private static int errorDrawable(Size size) {
        return skeletonDrawable(size);
    }

    /**
     * LARGE is max(2·grid, 192) and FAV is max(1, round(0.42·grid)). With grid 180 these are 360
     * and 76 (75.6 rounded); with grid 80 they are 192 and 34.
     */
    private static int resolveSizePx(Context context, Size size) {
        switch (size) {
            case LARGE:
                if (largeThumbPx <= 0) {
                    largeThumbPx = Math.max(resolveSizePx(context, Size.GRID) * 2, 192);
                }
                return largeThumbPx;
            case FAV:
                if (favThumbPx <= 0) {
                    int grid = resolveSizePx(context, Size.GRID);
                    favThumbPx = Math.max(1, Math.round(grid * 0.42f));
                }
                return favThumbPx;
            case GRID:
            default:
                if (gridThumbPx <= 0) {
                    gridThumbPx = maxDimenPx(
                            context,
                            R.dimen.item_channel_grid_view_width_1,
                            R.dimen.item_channel_grid_view_height_1);
                }
                return gridThumbPx;
        }
    }

    /**
     * Takes the larger of the two dimensions in pixels, rounded and at least 1, so the square
     * decode box covers both sides of the grid cell.
     */
    private static int maxDimenPx(Context context, int widthRes, int heightRes) {
        float w = context.getResources().getDimension(widthRes);
        float h = context.getResources().getDimension(heightRes);
        return Math.max(1, Math.round(Math.max(w, h)));
    }

    /**
     * Null and recycled bitmaps are skipped; an existing key is replaced by the newer bitmap.
     */
    private static void storeInDecodedCache(String cacheKey, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        getDecodedCache().put(cacheKey, bitmap);
    }

    /**
     * Holds everything load knew when it started, so the result can be checked against the view's
     * current URL tag.
     */
    private static final class LoadCallback implements Callback {
        private final ImageView imageView;
        private final String iconUrl;
        private final String cacheKey;
        private final int skeletonRes;

        LoadCallback(ImageView imageView, String iconUrl, String cacheKey, int skeletonRes) {
            this.imageView = imageView;
            this.iconUrl = iconUrl;
            this.cacheKey = cacheKey;
            this.skeletonRes = skeletonRes;
        }

        @Override
        public void onSuccess() {
            // The view may have been rebound or cancelled since the request began; if its tag no
            // longer matches, the result is ignored.
            if (imageView == null || !iconUrl.equals(imageView.getTag(R.id.tag_channel_icon_url))) {
                return;
            }
            // Reads back what Picasso just set; only BitmapDrawable results are cached, but the
            // view is marked as loaded either way.
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                storeInDecodedCache(cacheKey, bitmap);
            }
            markLoaded(imageView);
        }

        @Override
        public void onError() {
            if (imageView == null || !iconUrl.equals(imageView.getTag(R.id.tag_channel_icon_url))) {
                return;
            }
            // Resets the loaded flag, so the next load for the same URL tries again instead of
            // returning early.
            markLoading(imageView);
            showSkeleton(imageView, skeletonRes);
        }
    }

    /**
     * Used only by prefetch; failures and the placeholder callback are ignored.
     */
    private static final class BitmapCacheTarget implements Target {
        private final String cacheKey;

        BitmapCacheTarget(String cacheKey) {
            this.cacheKey = cacheKey;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            storeInDecodedCache(cacheKey, bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
