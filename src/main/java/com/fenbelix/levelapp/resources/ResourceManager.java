/*
 * Holds screen-derived sizes and a cache of scaled bitmaps for the level's drawables, as a
 * process-wide instance created by initResourceManager. Every drawable size is a fraction of the
 * scale square, which is 90% of the screen's shorter side, and getSize maps each drawable id to
 * its size method. preloadResources decodes all listed drawables into the cache and then starts
 * the daily image download, while getBitmap fills the cache lazily for any missing id. The class
 * also scales downloaded splash and banner images and builds the banner link URL with a referral
 * parameter.
 */
package com.fenbelix.levelapp.resources;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.fenbelix.levelapp.R;
import com.fenbelix.levelapp.network.DownloadManager;
import com.fenbelix.levelapp.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

public class ResourceManager {

    private static final String TAG = "ResourceManager";

    private static ResourceManager instance;

    /**
     * The map is static, so cached bitmaps outlive a new instance made by another
     * initResourceManager call.
     */
    private static Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

    private Size screenSize;
    private Size scaleSize;
    private int actionBarHeight;

    public static String bannerUrl;

    public static final int TYPE_SPLASH = 1;
    public static final int TYPE_BANNER = 2;

    /**
     * Calls made before initResourceManager throw; the instance is never created lazily.
     */
    public static ResourceManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("ResourceManager is not initialized");
        }
        return instance;
    }

    public static void initResourceManager(Activity activity) {
        instance = new ResourceManager(activity);
    }

    /**
     * Each id here must have a case in getSize, or preloadResources throws
     * IllegalArgumentException.
     */
    public int[] drawableIds = {
            R.drawable.scale,
            R.drawable.bubble,
            R.drawable.bubble_up,
            R.drawable.bubble_down,
            R.drawable.bubble_left,
            R.drawable.bubble_right,
            R.drawable.bubble_down_left,
            R.drawable.bubble_down_right,
            R.drawable.bubble_up_left,
            R.drawable.bubble_up_right,
            R.drawable.label,
            R.drawable.lines,
            R.drawable.bg
    };

    private Resources resources;

    public Resources getResources() {
        return this.resources;
    }

    public class Size {

        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public ResourceManager(Activity activity) {
        this.resources = activity.getResources();
        initializeActionBarHeight(activity);
    }

    public void initializeActionBarHeight(Activity activity) {

        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();

        // Without the actionBarSize theme attribute the height stays 0, which also gives
        // getBannerSize a height of zero.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        this.actionBarHeight = actionBarHeight;

    }

    public void preloadResources(Activity activity) {

        for (int i = 0; i < drawableIds.length; i++) {
            Bitmap bmp = BitmapUtils.decodeScaledBitmapFromResource(resources, drawableIds[i], getSize(drawableIds[i]));
            bitmaps.put(drawableIds[i], bmp);
        }

        DownloadManager manager = new DownloadManager(activity);
        manager.performDownload(resources.getString(R.string.base_url));
    }

    private Size getSize(int id) {

        Size size;

        switch (id) {
            case R.drawable.bubble:

                size = getBubbleSize();
                break;

            case R.drawable.bubble_up:
            case R.drawable.bubble_down:
            case R.drawable.bubble_left:
            case R.drawable.bubble_right:
            case R.drawable.bubble_down_left:
            case R.drawable.bubble_down_right:
            case R.drawable.bubble_up_left:
            case R.drawable.bubble_up_right:

                size = getDeformBubbleSize();
                break;

            case R.drawable.label:

                size = getLabelSize();
                break;

            case R.drawable.lines:

                size = getLinesSize();
                break;

            case R.drawable.bg:
            case R.drawable.scale:

                size = getScaleSize();
                break;

            default:
                throw new IllegalArgumentException("Resource size is not set");
        }

        return size;
    }

    public Size getScreenSize() {

        if (screenSize == null) {

            DisplayMetrics dm = resources.getDisplayMetrics();

            // Width is always the shorter side and height the longer, so sizes do not change with
            // orientation: a 1920x1080 landscape screen gives width 1080 and height 1920. The
            // result is cached after the first call.
            int width = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
            int height = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;

            screenSize = new Size(width, height);
        }
        return screenSize;
    }

    public Size getScaleSize() {

        if (scaleSize == null) {

            // Example: a width of 1080 gives a 972x972 square, which is cached like screenSize.
            int width = (int) (getScreenSize().width * 0.9);
            scaleSize = new Size(width, width);
        }
        return scaleSize;
    }

    public Size getBubbleSize() {

        Size scale = getScaleSize();

        // The result is truncated: 972 * 0.148 = 143.856 becomes 143, giving a 143x143 bubble.
        int bubbleWidth = (int) (scale.width * 0.148);
        int bubbleHeight = (int) (scale.height * 0.148);

        return new Size(bubbleWidth, bubbleHeight);
    }

    public Size getDeformBubbleSize() {

        Size scale = getScaleSize();

        int bubbleWidth = (int) (scale.width * 0.148);
        // The directional bubbles are taller: 972 * 0.234 = 227.448, giving 143x227.
        int bubbleHeight = (int) (scale.height * 0.234);

        return new Size(bubbleWidth, bubbleHeight);
    }

    public Size getColbaSize() {

        Size scale = getScaleSize();

        int colbaWidth = (int) (scale.width * 0.63);
        int colbaHeight = (int) (scale.height * 0.63);

        return new Size(colbaWidth, colbaHeight);
    }

    public Size getLabelSize() {

        Size scale = getScaleSize();

        int labelWidth = (int) (scale.width * 0.25);
        int labelHeight = (int) (scale.height * 0.25);

        return new Size(labelWidth, labelHeight);
    }

    public Size getLinesSize() {
        Size scale = getScaleSize();

        // 972 * 0.465 = 451.98, which truncates to 451.
        int linesWidth = (int) (scale.width * 0.465);
        int linesHeight = (int) (scale.height * 0.465);

        return new Size(linesWidth, linesHeight);
    }

    public Size getBannerSize() {
        // Reads the screenSize field directly, so getScreenSize must have run first, as it does
        // during preloadResources through getSize.
        return new Size(screenSize.width, actionBarHeight);
    }

    public int getAngleLabelHeight() {
        // Java evaluates left to right, so getScreenSize fills screenSize before getBannerSize
        // reads it. Example: with a 1920 height, a 972 scale and a 168 action bar, (1920 - 972 -
        // 168 - 168) / 2 = 306.
        return (getScreenSize().height - getScaleSize().height - getBannerSize().height - actionBarHeight) / 2;
    }

    public void setResource(ImageView iv, int id) {
        iv.setImageBitmap(getBitmap(id));
    }

    public Bitmap getBitmap(int id) {
        // A null entry, whether cached or absent, triggers decoding; ids without a getSize case
        // throw.
        if (bitmaps.get(id) == null) {
            Bitmap bmp = BitmapUtils.decodeScaledBitmapFromResource(resources, id, getSize(id));
            bitmaps.put(id, bmp);
        }

        return bitmaps.get(id);
    }

    public void setSplash(Context context, ImageView imageView) {
        new BitmapTask(context, imageView).execute(TYPE_SPLASH);
    }

    public void setBanner(Context context, ImageView imageView) {
        new BitmapTask(context, imageView).execute(TYPE_BANNER);
    }

    /**
     * Splash images are scaled to the full screen size, and banners to the screen width by the
     * action bar height. Other types throw, which saveFile catches.
     */
    public Bitmap loadBitmapFromUrl(String fileUrl, int type) {

        Size size = null;

        switch (type) {

            case TYPE_SPLASH:
                size = getScreenSize();
                break;

            case TYPE_BANNER:
                size = getBannerSize();
                break;

            default:
                throw new IllegalArgumentException("Unsupported loaded image type");
        }

        return BitmapUtils.loadScaledBitmap(fileUrl, size);
    }

    public static String getUrlWithRef(Context context) {
        String url;

        // bannerUrl is never assigned in this class; while it is null, the default link string
        // resource is used.
        if (ResourceManager.bannerUrl != null) {
            url = ResourceManager.bannerUrl;
        } else {
            url = context.getString(R.string.banner_default_url_1);
        }

        // Joins with "&" when the URL already has a query: "x?a=1" becomes "x?a=1&" plus the ref
        // parameter, and "x" becomes "x?" plus it.
        return url + (url.contains("?") ? "&" : "?") + context.getString(R.string.ref_url_param);
    }
}
