/* Stand-in for Glide's RequestBuilder (com.bumptech.glide): decodes the file with BitmapFactory on a worker thread, applies the options (circle crop) and hands the drawable to the target on the main looper, or calls onLoadFailed. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;

import java.io.File;

public class RequestBuilder<T> {
    private final Context context;
    private final File file;
    private RequestOptions options = new RequestOptions();

    RequestBuilder(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    /**
     * Replaces the held options outright, while Glide's apply merges the given options into those
     * already set.
     */
    public RequestBuilder<T> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <Y extends CustomTarget<T>> Y into(Y target) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null && options.circleCrop) bitmap = circleCrop(bitmap);
            Bitmap result = bitmap;
            main.post(() -> {
                if (result == null) target.onLoadFailed(null);
                else target.onResourceReady((T) new BitmapDrawable(context.getResources(), result), null);
            });
        }).start();
        return target;
    }

    private static Bitmap circleCrop(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix centre = new Matrix();
        centre.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(centre);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
