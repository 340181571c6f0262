/*
 * Rotates ad images through a ScrollLayout, timed by a Handler and driven by EventBus events the
 * manager posts to itself. ShowNextEvent fills each ImageView from the URL list. Once images load,
 * AutoScrollEvent moves the layout one screen, and a delayed AdRefreshEvent clears the scrolling
 * flag and restarts a one-second idle count that posts the next step. The stopped, scrolling and
 * destroyed flags gate this loop. bindScrollLayout must be called before scrolling starts, because
 * the scroll handler uses the layout without a null check.
 */
package com.syrifen.advertisement;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.syrifen.view.ScrollLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AdBannerManager {
    /**
     * Bound to the looper of the constructing thread, so the manager must be built on a looper
     * thread; every delay below runs there.
     */
    private Handler handler = new Handler();
    /**
     * Each handler compares its event by identity against these instances, so events posted by
     * another AdBannerManager, which share these classes, are ignored.
     */
    private ShowNextEvent showNextEvent = new ShowNextEvent();
    private AdRefreshEvent refreshEvent = new AdRefreshEvent();
    private AutoScrollEvent tickEvent = new AutoScrollEvent();
    private final List<String> imageUrls = Collections.synchronizedList(new ArrayList<String>());
    private final List<ImageView> imageViews = Collections.synchronizedList(new ArrayList<ImageView>());
    private final Map<String, String> imageTags = new ConcurrentHashMap<>();
    private volatile boolean destroyed = false;
    /**
     * Starts true because start() only acts while stopped; reset() sets it again so the pending
     * timers stop rescheduling themselves.
     */
    private volatile boolean stopped = true;
    /**
     * Set while a scroll step waits for its refresh, so a second AutoScrollEvent that arrives
     * meanwhile is dropped.
     */
    private volatile boolean scrolling = false;
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

    int currentIndex;
    private int loadedCount = 0;
    private ScrollLayout scrollLayout;
    private int directionForward = 1;
    private int directionBackward = 2;
    private int direction = directionForward;
    private Runnable scrollFinishCallback;

    public AdBannerManager() {
        EventBus.getDefault().register(this);
        reset();
    }

    public void addImageViews(ImageView... imageViews) {
        for (ImageView iv : imageViews) {
            this.imageViews.add(iv);
        }
    }

    public void putImageTag(String url, String tag) {
        imageTags.put(url, tag);
    }

    public void addImageUrls(String... imageUrls) {
        for (String it : imageUrls) {
            this.imageUrls.add(it);
        }
    }

    public void destroy() {
        destroyed = true;
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

    public void reset() {
        stopped = true;
        scrolling = false;
    }

    private boolean started = false;

    public void start() {
        if (stopped) {
            stopped = false;
            scrolling = false;
            // With every view loaded, including no views at all (0 >= 0), only the idle timer
            // restarts after 3 s; otherwise, if there are views, all of them are reloaded.
            if (loadedCount >= imageViews.size()) {
                //开启自动滚动
                handler.removeCallbacks(idleCheck);
                handler.postDelayed(idleCheck, 3000);
            } else if (imageViews.size() > 0) {
                EventBus.getDefault().post(showNextEvent);
            }
        }
    }

    @Subscribe
    public void onEventMainThread(ShowNextEvent event) {
        if (showNextEvent != event) return;
        if (imageUrls.size() == 0) return;
        // Views are filled from the first URL onward; with more views than URLs the index stays on
        // the last URL, so 3 views and 2 URLs show url0, url1, url1.
        currentIndex = 0;
        loadedCount = 0;
        for (ImageView iv : imageViews) {
            loadImage(iv, imageUrls.get(currentIndex));
            currentIndex++;
            if (currentIndex >= imageUrls.size()) {
                currentIndex = imageUrls.size() - 1;
            }
        }
        // Polls every 3 s until two loads have succeeded, then posts the first scroll step;
        // polling ends once the manager is reset.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopped) return;
                if (loadedCount >= 2) {
                    //开启自动滚动
                    EventBus.getDefault().post(tickEvent);
                } else {
                    handler.postDelayed(this, 3000);
                }
            }
        }, 3000);
    }

    /**
     * ImageViews, loadedCount and currentIndex are left as they are.
     */
    public void clearData() {
        imageUrls.clear();
        imageTags.clear();
    }

    public void triggerShowNext() {
        if (imageViews.size() > 0) {
            EventBus.getDefault().post(showNextEvent);
        }
    }

    public void bindScrollLayout(ScrollLayout scrollLayout) {
        this.scrollLayout = scrollLayout;
        this.scrollLayout.setExchange(true);
        scrollFinishCallback = new Runnable() {
            @Override
            public void run() {
                // Does nothing while the user touches the layout; otherwise it also zeroes
                // idleSeconds so the count restarts after a finished scroll.
                if (AdBannerManager.this.scrollLayout != null && !AdBannerManager.this.scrollLayout.isTouched()) {
                    AdBannerManager.this.scrollLayout.recycleScreen();
                    idleSeconds = 0;
                }
            }
        };
        this.scrollLayout.setOnFinishCallback(scrollFinishCallback);
    }

    private int idleSeconds = 0;
    private Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            if (stopped) return;
            idleSeconds++;
            // idleSeconds is not cleared here; the refresh handler or the finish callback restarts
            // the count.
            if (idleSeconds >= 2) {
                EventBus.getDefault().post(tickEvent);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private Runnable autoScrollTick = new Runnable() {
        @Override
        public void run() {
            // Without resetTimer, the refresh handler would only clear the scrolling flag and the
            // idle timer would not restart.
            refreshEvent.resetTimer = true;
            EventBus.getDefault().post(refreshEvent);
        }
    };

    @Subscribe
    public void onEventMainThread(AdRefreshEvent event) {
        if (refreshEvent != event) return;
        scrolling = false;
        if (event.resetTimer) {
            handler.removeCallbacks(idleCheck);
            idleSeconds = 0;
            // With an idle layout: step, 1000 ms to this refresh, then idleCheck at +1 s (count 1)
            // and +2 s (count 2, next step), about 3 s between screens.
            handler.postDelayed(idleCheck, 1000);
        }
    }


    @Subscribe
    public void onEventMainThread(AutoScrollEvent event) {
        if (tickEvent != event) return;
        if (destroyed) return;
        if (stopped) {
            return;
        }
        if (scrolling) return;
        scrolling = true;
        // Milliseconds before the refresh: 1000 after a step, 5000 while touched or still
        // scrolling, 0 after recycling at the last screen.
        int delaySec = 1000;
        if (scrollLayout.isTouched() || !scrollLayout.isScrollFinished()) {
            delaySec = 5000;
        } else {
            if (direction == directionForward) {
                int curScreen = scrollLayout.getCurScrollScreen();
                if (curScreen + 1 < scrollLayout.getChildCount()) {
                    scrollLayout.scrollToScreen(curScreen + 1);
                } else {
                    scrollLayout.recycleScreen();
                    delaySec = 0;
                }
            } else {
                int curScreen = scrollLayout.getCurScrollScreen();
                if (curScreen - 1 >= 0) {
                    scrollLayout.scrollToScreen(curScreen - 1);
                } else {
                    direction = directionForward;
                    scrollLayout.scrollToScreen(curScreen + 1);
                }
            }
        }
        handler.removeCallbacks(autoScrollTick);
        handler.postDelayed(autoScrollTick, delaySec);
    }

    @Subscribe
    public void onEventMainThread(ImageLoadFailEvent event) {
        if (!imageViews.contains(event.view)) return;
        // Retries the failed view with the next URL. With 3 views and 5 URLs the index is left at
        // 3, so failures load url3, then url4; after that the index wraps to 0 and further
        // failures are not retried.
        if (currentIndex != 0) {
            loadImage((ImageView) event.view, imageUrls.get(currentIndex));
            currentIndex++;
            if (currentIndex >= imageUrls.size()) {
                currentIndex = 0;
            }
        }
    }

    private void loadImage(ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) return;
        if (imageView == null) return;
        imageView.setTag(imageTags.get(url));
        ImageLoader.getInstance().loadImage(url, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                super.onLoadingComplete(s, view, bitmap);
                imageView.setImageBitmap(bitmap);
                // Counts only successes, and the polling in start() and ShowNextEvent compares
                // against this count.
                loadedCount++;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                EventBus.getDefault().post(new ImageLoadFailEvent(imageUri, imageView, failReason));
            }
        });
    }

    public class AdRefreshEvent {
        boolean resetTimer;
    }

    public class AutoScrollEvent {

    }

    public class ShowNextEvent {
    }

    public class ImageLoadFailEvent {
        String url;
        View view;
        com.nostra13.universalimageloader.core.assist.FailReason failReason;

        ImageLoadFailEvent(String url, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            this.url = url;
            this.view = view;
            this.failReason = failReason;
        }
    }
}
