/*
 * Shows the image cropped to a circle. onDraw renders the normal ImageView content into an
 * offscreen layer and masks it with a circle centred in the view using DST_IN, which keeps only
 * the pixels under the circle. The layer is then composited back onto the canvas.
 */
package org.linphone.newstyle.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaskImageView extends ImageView {
    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing into a separate layer limits DST_IN to the image pixels, not to whatever lies
        // behind the view.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // Both halves use integer division: a 101x80 canvas gives min(50, 40), so the radius is 40
        // and the centre is (50, 40).
        float radius = Math.min(canvas.getWidth() / 2, canvas.getHeight() / 2);

        Path path = new Path();
        path.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, Path.Direction.CCW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawPath(path, paint);
        } else {
            // Older platforms first draw the circle into a bitmap the size of the view, then use
            // that bitmap as the DST_IN source. The xfermode is cleared afterward.
            int measuredWidth = this.getMeasuredWidth();
            int measuredHeight = this.getMeasuredHeight();
            Bitmap mask = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mask);
            maskCanvas.drawPath(path, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, 0, 0, paint);
            paint.setXfermode(null);
        }
        canvas.restoreToCount(save);
    }
}
