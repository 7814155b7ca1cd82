/*
 * Shows images in ImageViews by decoding them on a shared task pool, either from an HTTP(S)
 * connection or from a file path, then optionally cropping them to rounded corners or a circle.
 * One process-wide instance owns an LRU cache of the finished bitmaps, so a later display of the
 * same url and shape reuses the result. The view's tag records the url it last asked for, and the
 * main-thread callback checks it, so only the newest request lands in a reused view.
 */
package eldano.sinde.baselibrary.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from http(s) URLs or local file paths off the main thread into ImageViews, keeping
 * recent bitmaps in memory. The loading image shows until the bitmap arrives.
 */
public class ImageLoader {

    private static ImageLoader instance;
    /**
     * Capacity is counted in bytes through sizeOf. For example, two 1024×1024 ARGB_8888 bitmaps of
     * 4 MiB each fill it, and a third evicts the least recently used entry.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * A resource id. 0 means no placeholder, so display leaves the view's current image in place.
     */
    private int loadingImage = 0;

    public static synchronized ImageLoader getInstance() {
        if (instance == null)
            instance = new ImageLoader();
        return instance;
    }

    public void setLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void display(String url, ImageView view) {
        display(url, view, 0, false);
    }

    /**
     * @param cornerRadius corner radius in dp, 0 for square corners
     */
    public void display(String url, ImageView view, int cornerRadius) {
        display(url, view, cornerRadius, false);
    }

    /**
     * @param circle crop the image to a circle
     */
    public void display(final String url, final ImageView view, int cornerRadius, final boolean circle) {
        // The tag is set first, even for a null or empty url. A slower earlier request for this
        // view then fails the url check in its posted callback and cannot overwrite the newer
        // image.
        view.setTag(url);
        if (loadingImage != 0)
            view.setImageResource(loadingImage);
        if (url == null || url.isEmpty())
            return;
        // Converts dp to pixels: 8 dp at density 2.0 gives a 16 px radius.
        final float radius = cornerRadius * view.getResources().getDisplayMetrics().density;
        // The key holds the dp value and the shape, for example "a.png#8#false", so the same url
        // cropped differently is cached separately.
        final String key = url + "#" + cornerRadius + "#" + circle;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        ThreadPools.getTaskPool().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread. A failed download or decode yields null, which round
                // passes straight through, so the placeholder stays.
                Bitmap bitmap = round(decode(url), radius, circle);
                if (bitmap == null)
                    return;
                // The cache is filled before the view check, so a bitmap this view no longer wants
                // still serves later calls.
                cache.put(key, bitmap);
                final Bitmap result = bitmap;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled view may have been given another url meanwhile.
                        if (url.equals(view.getTag()))
                            view.setImageBitmap(result);
                    }
                });
            }
        });
    }

    private static Bitmap decode(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            return BitmapUtil.decodeSampledBitmap(FileUtil.readBytesFromPath(url), 1024, 1024);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Bitmap round(Bitmap source, float radius, boolean circle) {
        // Nothing to crop: radius 0 with circle false returns the source object itself, not a
        // copy.
        if (source == null || (radius <= 0 && !circle))
            return source;
        // The circle uses the shorter side, and the shader is not offset. For a 200×100 source the
        // output is 100×100 and shows the top-left 100×100 region inside a circle of radius 50
        // centred at (50, 50).
        int size = Math.min(source.getWidth(), source.getHeight());
        int width = circle ? size : source.getWidth();
        int height = circle ? size : source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(output);
        if (circle)
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        else
            canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return output;
    }
}
