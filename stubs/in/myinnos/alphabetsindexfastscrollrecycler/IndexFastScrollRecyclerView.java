/*
 * Stand-in for AlphabetIndex-Fast-Scroll-RecyclerView (in.myinnos.alphabetsindexfastscrollrecycler),
 * which no registry serves. A RecyclerView that draws an index bar of its adapter's SectionIndexer
 * sections along its right edge and scrolls to a section when the bar is touched.
 */
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {
    private static final float BAR_WIDTH_DP = 20;
    private static final float PREVIEW_TEXT_SP = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private int indexTextSizeSp = 12;
    private int indexTextColor = Color.WHITE;
    private float barTransparentValue = 0.6f;
    private float barMarginDp = 5;
    private boolean strokeVisible = true;
    private boolean previewVisible = true;
    private boolean indexing;
    private String touchedSection;

    /**
     * Custom XML attributes in attrs are not read here, although the library's view takes its
     * index bar settings from them, so only the setters below change these defaults.
     */
    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setIndexTextSize(int sizeSp) {
        indexTextSizeSp = sizeSp;
        invalidate();
    }

    public void setIndexBarTextColor(int colorRes) {
        indexTextColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndexBarTransparentValue(float value) {
        barTransparentValue = value;
        invalidate();
    }

    public void setIndexbarMargin(float marginDp) {
        barMarginDp = marginDp;
        invalidate();
    }

    public void setIndexBarStrokeVisibility(boolean shown) {
        strokeVisible = shown;
        invalidate();
    }

    public void setPreviewVisibility(boolean shown) {
        previewVisible = shown;
        invalidate();
    }

    /** The adapter's sections, with the bar laid out for them; null when there are none. */
    private Object[] sections() {
        if (!(getAdapter() instanceof SectionIndexer)) {
            return null;
        }
        Object[] sections = ((SectionIndexer) getAdapter()).getSections();
        if (sections == null || sections.length == 0) {
            return null;
        }
        float density = getResources().getDisplayMetrics().density;
        float margin = barMarginDp * density;
        bar.set(getWidth() - margin - BAR_WIDTH_DP * density, margin, getWidth() - margin,
                getHeight() - margin);
        return sections;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAlpha((int) (255 * barTransparentValue));
        canvas.drawRoundRect(bar, 5 * density, 5 * density, paint);
        if (strokeVisible) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(bar, 5 * density, 5 * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(indexTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(indexTextSizeSp * getResources().getDisplayMetrics().scaledDensity);
        float slot = bar.height() / sections.length;
        float baseline = (slot - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(), bar.top + slot * i + baseline, paint);
        }
        if (previewVisible && touchedSection != null) {
            paint.setTextSize(PREVIEW_TEXT_SP * getResources().getDisplayMetrics().scaledDensity);
            float half = paint.getTextSize();
            RectF box = new RectF(getWidth() / 2f - half, getHeight() / 2f - half,
                    getWidth() / 2f + half, getHeight() / 2f + half);
            paint.setColor(Color.BLACK);
            paint.setAlpha((int) (255 * barTransparentValue));
            canvas.drawRoundRect(box, 5 * density, 5 * density, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(touchedSection, box.centerX(),
                    box.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return inBar(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            indexing = inBar(event);
        }
        if (!indexing) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            indexing = false;
            touchedSection = null;
        } else {
            scrollToSection(event.getY());
        }
        invalidate();
        return true;
    }

    private boolean inBar(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && sections() != null
                && bar.contains(event.getX(), event.getY());
    }

    private void scrollToSection(float y) {
        Object[] sections = sections();
        if (sections == null) {
            return;
        }
        int section = (int) ((y - bar.top) * sections.length / bar.height());
        section = Math.max(0, Math.min(sections.length - 1, section));
        touchedSection = String.valueOf(sections[section]);
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }
}
