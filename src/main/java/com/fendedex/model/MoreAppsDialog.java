/*
 * Builds a full-screen dialog that shows apps from a saved JSON list as tappable images. A banner
 * pager sits at the top, and below it either a paged grid in landscape or a scrolling grid in
 * portrait. The constructor does all the work: it parses and sorts the entries, sizes the window
 * from the screen, swaps in a fixed-duration scroller for each pager and fills them with images,
 * preferring locally saved copies. It also starts one background thread per pager, and each thread
 * advances its pager on the UI thread. The threads share the running flag, which dismiss clears.
 * Tapping an image opens its link_key URI.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MoreAppsDialog extends FullScreenDialog implements View.OnClickListener {

    final static Logger logger = LoggerFactory.getLogger(MoreAppsDialog.class);

    /**
     * Shared by both auto-advance threads, which loop while it is true. Dismiss, or any exception
     * while advancing, sets it false, and that stops both threads.
     */
    AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Time in milliseconds of the banner's last page selection, automatic ones included. It stays
     * zero until the first selection.
     */
    AtomicLong bannerLastSelected = new AtomicLong(0);
    ViewPager bannerPager;
    /**
     * Same role as bannerLastSelected, but for the landscape grid pager, which runs on an 8-second
     * period.
     */
    AtomicLong secondaryLastSelected = new AtomicLong(0);
    ViewPager secondaryPager;
    private Activity activity;

    public MoreAppsDialog(final Activity activity) {
        super(activity);
        this.activity = activity;

        // This is the window's own attribute object. Its width and height are overwritten below
        // and then used to size the pagers and icons.
        WindowManager.LayoutParams layoutParams = this.getWindow()
                .getAttributes();
        logger.debug("layoutParams.width:{} height:{}", layoutParams.width,
                layoutParams.height);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);

        // The saved value must be a JSON array whose elements each carry a numeric order_id, id
        // and pos, plus a string pic for the image.
        String moreapps = AppUtils.getPreference("MORE_APPS_SAVE", null);
        Gson gson = new Gson();
        JsonArray apps = gson.fromJson(moreapps, JsonArray.class);
        Map<Long, JsonObject> bannerMap = new TreeMap<Long, JsonObject>();
        Map<Long, JsonObject> secondaryMap = new TreeMap<Long, JsonObject>();
        for (JsonElement jsonElement : apps) {
            JsonObject app = jsonElement.getAsJsonObject();
            // Sort key: order_id first, then id, because order_id is scaled by Integer.MAX_VALUE
            // in long arithmetic. For example, order_id 2 and id 7 give 4294967301, which sorts
            // after every order_id 1 key as long as ids stay between 0 and Integer.MAX_VALUE.
            // Entries with equal keys replace each other in the TreeMap.
            long order = app.get("order_id").getAsLong() * Integer.MAX_VALUE
                    + app.get("id").getAsInt();
            int pos = app.get("pos").getAsInt();
            // Entries with pos 1 fill the lower grid and entries with pos 2 fill the banner; any
            // other pos is dropped.
            if (pos == 1) {
                secondaryMap.put(order, app);
            } else if (pos == 2) {
                bannerMap.put(order, app);
            }
        }
        // Both lists are copied from the TreeMaps, so they come out in ascending key order.
        final List<JsonObject> bannerList = new ArrayList<JsonObject>(
                bannerMap.values());
        final List<JsonObject> secondaryList = new ArrayList<JsonObject>(
                secondaryMap.values());

        logger.info("displaymetrics width:{} heigth:{}",
                displaymetrics.widthPixels, displaymetrics.heightPixels);

        // Portrait lays out a block of square units 2 wide by 3 high; landscape uses 3 by 2.
        int col = 2;
        int row = 3;
        if (AppUtils.isLandscape()) {
            col = 3;
            row = 2;
        }
        // Each unit is 75% of a screen side divided by the cell count on that side. The smaller
        // unit is used for both directions, so the window keeps the col:row shape and fits on
        // screen. For example, a 1080x1920 portrait screen gives widthUnit 405 and heightUnit 480,
        // so the window becomes 810 by 1215.
        int widthUnit = displaymetrics.widthPixels * 75 / col / 100;
        int heightUnit = displaymetrics.heightPixels * 75 / row / 100;
        if (widthUnit < heightUnit) {
            layoutParams.width = col * widthUnit;
            layoutParams.height = row * widthUnit;

        } else {
            layoutParams.width = col * heightUnit;
            layoutParams.height = row * heightUnit;
        }
        logger.info("ShowGsActivity start ok");
        setContentView(R.layout.fendedex_showgs_ll);

        bannerPager = (ViewPager) findViewById(R.id.viewpager);
        // The banner is 4 pixels narrower than the window and a quarter of that width tall; for
        // example, a width of 806 gives a height of 201.
        bannerPager.getLayoutParams().width = layoutParams.width - 4;
        bannerPager.getLayoutParams().height = bannerPager.getLayoutParams().width / 4;
        // Sets ViewPager's private mScroller field through reflection so page changes animate with
        // PageScroller's fixed duration. If the field can't be set, the warning is logged and the
        // pager keeps its own scroller.
        try {
            Field mScroller = null;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            PageScroller scroller = new PageScroller(bannerPager.getContext(),
                    new AccelerateInterpolator());
            mScroller.set(bannerPager, scroller);
            scroller.useShortDuration();
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
        final List<ImageView> bannerViews = new ArrayList<ImageView>();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // One ImageView per banner entry, tagged with its JSON object so onClick can read
        // link_key. The adapter hands out these same views for the life of the pager.
        for (JsonObject app : bannerList) {
            ImageView iv = new ImageView(activity);
            imageLoader.displayImage(localizeImageUrl(app.get("pic").getAsString()), iv);
            iv.setBackgroundColor(0xFFFFFFFF);
            iv.setTag(app);
            iv.setOnClickListener(this);
            logger.info("container:{}", app);
            bannerViews.add(iv);
        }

        // The pages are the prebuilt views: instantiateItem adds the view at a position and
        // returns it as its key, and isViewFromObject matches keys by identity.
        bannerPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                ((ViewPager) container).removeView(bannerViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager) container).addView(bannerViews.get(position));
                logger.info("container:{} {}", container, position);
                return bannerViews.get(position);
            }

            @Override
            public int getCount() {
                return bannerViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                logger.info("onPageScrollStateChanged() index:{}", state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                logger.info("onPageScrolled() args:{} {} {}", position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int index) {
                // Also fires on automatic advances, so every advance restarts the wait just as a
                // user swipe does.
                bannerLastSelected.set(System.currentTimeMillis());
                logger.info("onPageSelected() index:{}", index);
            }

        });

        // After the fixed 5-second sleep, delay is whatever remains of 5 seconds since the last
        // selection. A swipe 1 second earlier gives 4000 more milliseconds. A delay of 500 or less
        // adds no wait, and neither does the large negative value produced before any selection.
        new Thread() {
            public void run() {
                while (running.get()) {
                    try {
                        sleep(5000);
                        long delay = 5000
                                - (System.currentTimeMillis() - bannerLastSelected
                                .get());
                        if (delay > 500) {
                            sleep(delay);
                        }

                        // Checked again after sleeping, because dismiss may have cleared the flag
                        // in the meantime.
                        if (running.get()) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // Runs on the UI thread because it moves a view. The next
                                        // index wraps with modulo, so on 4 pages index 3 goes back
                                        // to 0. Any exception here, including a modulo by zero
                                        // when there are no pages, clears running.
                                        int c = bannerPager
                                                .getCurrentItem();
                                        bannerPager.setCurrentItem(
                                                (c + 1)
                                                        % bannerPager
                                                        .getAdapter()
                                                        .getCount(), true);
                                    } catch (Exception e) {
                                        running.set(false);
                                        logger.warn("Exception", e);
                                    }
                                }
                            });
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        logger.warn("Exception", e);
                        break;
                    }
                }
            }

        }.start();
        // Both lower containers start hidden, and only the one for the current orientation is
        // shown again.
        this.findViewById(R.id.close).setOnClickListener(this);
        this.findViewById(R.id.viewpager_gs2).setVisibility(View.GONE);
        this.findViewById(R.id.sv_gs2).setVisibility(View.GONE);
        if (AppUtils.isLandscape()) {
            final List<FlowLayout> secondaryViews = new ArrayList<FlowLayout>();
            secondaryPager = (ViewPager) findViewById(R.id.viewpager_gs2);
            secondaryPager.setVisibility(View.VISIBLE);
            secondaryPager
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrollStateChanged(int state) {
                            logger.info("onPageScrollStateChanged() index:{}",
                                    state);

                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset,
                                                   int positionOffsetPixels) {
                            logger.info("onPageScrolled() args:{} {} {}",
                                    position, positionOffset, positionOffsetPixels);
                        }

                        @Override
                        public void onPageSelected(int index) {
                            logger.info("onPageSelected() index:{}", index);
                            secondaryLastSelected.set(System
                                    .currentTimeMillis());
                        }
                    });
            // Same scroller swap as for the banner pager, with the same fallback when it fails.
            try {
                Field mScroller = null;
                mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                PageScroller scroller = new PageScroller(
                        secondaryPager.getContext(),
                        new AccelerateInterpolator());
                mScroller.set(secondaryPager, scroller);
                scroller.useShortDuration();
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
            FlowLayout fl = null;
            // In landscape each icon is a sixth of the window width square. A new FlowLayout page
            // starts at every fifth icon, because i % 5 % 5 equals i % 5, and every page gets
            // setCellsize(5). For example, 12 icons make pages of 5, 5 and 2.
            int cols = 6;
            int px = layoutParams.width / cols;
            for (int i = 0; i < secondaryList.size(); i++) {
                JsonObject app = secondaryList.get(i);
                if (fl == null || i % 5 % 5 == 0) {
                    fl = new FlowLayout(activity);
                    fl.setCellsize(Math.min(5, cols - 1));
                    secondaryViews.add(fl);

                }
                ImageView iv = new ImageView(activity);
                iv.setTag(app);
                iv.setOnClickListener(this);
                imageLoader.displayImage(localizeImageUrl(app.get("pic").getAsString()), iv);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.width = px;
                lp.height = lp.width;// 图片的宽高一样
                iv.setLayoutParams(lp);
                fl.addView(iv);
            }
            secondaryPager.setAdapter(new PagerAdapter() {

                @Override
                public void destroyItem(ViewGroup container, int position,
                                        Object object) {
                    ((ViewPager) container).removeView(secondaryViews
                            .get(position));
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    ((ViewPager) container).addView(secondaryViews
                            .get(position));
                    logger.info("container:{} {}", container, position);
                    return secondaryViews.get(position);
                }

                @Override
                public int getCount() {
                    return secondaryViews.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });
            // Same advance loop as the banner's, but with an 8-second period and
            // secondaryLastSelected as its timestamp.
            new Thread() {
                public void run() {
                    while (running.get()) {
                        try {
                            sleep(8000);
                            long delay = 8000 - (System.currentTimeMillis() - secondaryLastSelected
                                    .get());
                            if (delay > 500) {
                                sleep(delay);
                            }

                            if (running.get()) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            int c = secondaryPager
                                                    .getCurrentItem();
                                            secondaryPager.setCurrentItem(
                                                    (c + 1)
                                                            % secondaryPager
                                                            .getAdapter()
                                                            .getCount(), true);
                                        } catch (Exception e) {
                                            running.set(false);
                                            logger.warn("Exception", e);
                                        }
                                    }
                                });
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            logger.warn("Exception", e);
                            break;
                        }
                    }
                }

            }.start();
        } else {
            // In portrait all icons go into one FlowLayout with setCellsize(4) inside the scroll
            // view. Each icon is ceil(width / 4.5) pixels square, so 810 gives 180, and it has 20
            // pixels of padding above and below.
            ScrollView sv = (ScrollView) findViewById(R.id.sv_gs2);
            sv.setVisibility(View.VISIBLE);
            int px = (int) Math.ceil(layoutParams.width / 4.5);
            FlowLayout fl = new FlowLayout(activity);
            fl.setCellsize(4);
            fl.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            for (int i = 0; i < secondaryList.size(); i++) {
                JsonObject app = secondaryList.get(i);
                ImageView iv = new ImageView(activity);
                iv.setTag(app);
                iv.setOnClickListener(this);
                imageLoader.displayImage(localizeImageUrl(app.get("pic").getAsString()), iv);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.width = px;
                lp.height = lp.width;// 图片的宽高一样
                iv.setPadding(0, 20, 0, 20);
                iv.setLayoutParams(lp);
                fl.addView(iv);
            }
            sv.addView(fl);

        }

    }

    /**
     * Returns a file:// URL of the locally saved copy of the image if it
     * exists, otherwise the given URL.
     */
    private String localizeImageUrl(String url) {
        // The cache file name is AdsCallback.hash of the URL's bytes in the platform default
        // charset, under AppUtils' save directory, so the same URL always maps to the same file.
        File localFile = new File(AppUtils.getSaveFilePath(activity.getApplicationContext()),
                AdsCallback.hash(url.getBytes()));
        logger.info("find file:{}", "file://" + localFile);
        if (localFile.exists()) {
            logger.info("use local file:{}", "file://" + localFile);
            return "file://" + localFile;
        }
        return url;
    }

    @Override
    public void onClick(View v) {
        logger.info("onclick v:{}", v.getId());

        // Cancelling goes through dismiss, which stops the advance threads.
        if (v.getId() == R.id.close) {
            cancel();

        } else if (v.getTag() != null && v.getTag() instanceof JsonObject) {
            try {
                logger.info("onClick:{}", v.getTag());
                if (((JsonObject) v.getTag()).has("link_key")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(((JsonObject) v.getTag()).get(
                            "link_key").getAsString()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getOwnerActivity(),
                                R.string.unknown_error, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing running lets each advance thread exit after its current sleep, and it stops
        // further advances from being posted.
        running.set(false);
    }

    final class PageScroller extends Scroller {
        /**
         * Every scroll uses this duration and ignores the one the pager asks for. Both pagers
         * change it from 1500 to 1000 milliseconds right after installing the scroller.
         */
        private int duration = 1500;

        public PageScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy,
                                int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        public void useShortDuration() {
            duration = 1000;
        }
    }
}
