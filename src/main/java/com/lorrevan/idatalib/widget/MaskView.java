/*
 * Draws a camera-style mask over its bounds: an optional fill colour, a rounded frame centred in
 * the view whose size comes from width and height ratios, a transparent window cut through the
 * fill inside that frame, an optional prompt line above it, and an optional border around the
 * whole view. All settings are public fields or setters that onDraw reads on every pass, and the
 * getInnerRect methods repeat onDraw's frame arithmetic so other code can find where the window
 * sits. Zero values switch parts off: the frame needs both ratios and its stroke width above 0,
 * and the border needs its stroke width above 0.
 */
package com.lorrevan.idatalib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lorrevan.ocr_plate_demo.R;

public class MaskView extends View {
    public int innerRectColor = 0;
    public int outerRectColor = 0;
    public int maskColor = 0;
    public int innerRectStrokeWidth = 0;
    public int outerRectStrokeWidth = 0;
    /**
     * Fractions of the view size taken by the frame, so values from 0 to 1 keep it inside the
     * view, and a ratio of 1 puts the edges at 0 and the full size.
     */
    public float innerRectWidthRatio = 0;
    public float innerRectHeightRatio = 0;
    public int innerRectRoundCornerRadius = 0;
    public String promptText = null;
    public int promptTextColor = 0;
    public int promptTextPxSize = 20;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The software layer gives this view its own bitmap, so the CLEAR draw in onDraw erases
        // pixels of the mask itself and leaves a see-through window.
        setLayerType(LAYER_TYPE_SOFTWARE, null);   //软件绘制图层
    }

    public int getInnerRectBottom() {
        // The frame is centred vertically, so bottom mirrors top: with height 600 and top 100 the
        // bottom is 500.
        return getHeight() - getInnerRectTop();
    }

    public int getInnerRectColor() {
        return innerRectColor;
    }

    public int getInnerRectLeft() {
        float viewWidth = getWidth();
        // Half of the unused width goes on each side: width 1000 and ratio 0.8 give (1000 * 0.2) /
        // 2 = 100, so right is 900.
        return (int)(viewWidth * (1 - innerRectWidthRatio)/ 2f);
    }

    public int getInnerRectRight() {
        return getWidth() - getInnerRectLeft();
    }

    public int getInnerRectRoundCornerRadius() {
        return innerRectRoundCornerRadius;
    }

    public int getInnerRectStrokeWidth() {
        return innerRectStrokeWidth;
    }

    public int getInnerRectTop() {
        float viewHeight = getHeight();
        return (int)(viewHeight * (1 - innerRectHeightRatio)/ 2f);
    }

    public int getMaskColor() {
        return maskColor;
    }

    public int getOuterRectColor() {
        return outerRectColor;
    }

    public int getOuterRectStrokeWidth() {
        return outerRectStrokeWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With maskColor 0 no fill is drawn, so only the frame, text and border appear.
        if(maskColor != 0) canvas.drawColor(maskColor);
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        int rcRectLeft;
        int rcRectRight;
        int rcRectTop;
        int rcRectBottom;
        Paint paint = new Paint();   //画笔
        paint.setAntiAlias(true);    //抗锯齿
        paint.setStyle(Paint.Style.STROKE);    //画空心框

        Path path = new Path();    //用路径连线画圆角矩形
        // All three checks must pass, so with either ratio or the stroke width at 0 no frame,
        // cut-out or prompt text is drawn.
        if(innerRectWidthRatio > 0 && innerRectHeightRatio > 0 && innerRectStrokeWidth > 0){   //宽高比例和画框宽都大于0时才画中心矩形框
            rcRectLeft = (int)(viewWidth * (1 - innerRectWidthRatio)/ 2f);
            rcRectRight = viewWidth - rcRectLeft;
            rcRectTop = (int)(viewHeight * (1 - innerRectHeightRatio)/ 2f);
            rcRectBottom = viewHeight - rcRectTop;

            int rectCornerRadius = innerRectRoundCornerRadius;

            // A negative radius is treated as square corners.
            if(rectCornerRadius < 0) rectCornerRadius = 0;
            int rectWidth = rcRectRight - rcRectLeft;
            int rectHeight = rcRectBottom - rcRectTop;
            // The radius is capped by half the width and half the height, so neither cut is negative.
            if(rectCornerRadius > rectWidth / 2) rectCornerRadius = rectWidth / 2;
            if(rectCornerRadius > rectHeight / 2) rectCornerRadius = rectHeight / 2;

            // Straight edge lengths left after two corners: an 800 by 400 frame with radius 20
            // gives a widthCut of 760 and a heightCut of 360.
            int rectInCornerDoubleSize = rectCornerRadius * 2;
            float widthCut = rectWidth - rectInCornerDoubleSize;
            float heightCut = rectHeight - rectInCornerDoubleSize;
                //从右上角开始逆时针画线，圆角用二次贝塞尔曲线近似
                path.moveTo(rcRectRight, rcRectTop + rectCornerRadius);
                path.rQuadTo(0, -rectCornerRadius, -rectCornerRadius, -rectCornerRadius);
                path.rLineTo(-widthCut, 0);
                path.rQuadTo(-rectCornerRadius, 0, -rectCornerRadius, rectCornerRadius);
                path.rLineTo(0, heightCut);
                path.rQuadTo(0, rectCornerRadius, rectCornerRadius, rectCornerRadius);
                path.rLineTo(widthCut, 0);
                path.rQuadTo(rectCornerRadius, 0, rectCornerRadius, -rectCornerRadius);
                path.rLineTo(0, -heightCut);
                path.close();

            paint.setStrokeWidth(innerRectStrokeWidth);
            // With color 0 the paint keeps its default black.
            if(innerRectColor != 0)
                paint.setColor(innerRectColor);
            canvas.drawPath(path, paint);

            //绘制剪除路径
            paint = new Paint();
            paint.setAntiAlias(true);    //抗锯齿
            // A new paint has FILL style, so this erases everything inside the path; the frame
            // stroke straddles the path, so its inner half is erased and only its outer half stays
            // visible.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPath(path, paint);

            //在矩形上边缘中间写上字
            if(!TextUtils.isEmpty(promptText)) {
                paint = new Paint();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(promptTextColor);
                paint.setTextSize(promptTextPxSize);
                paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.DP_1));
                // Centred on the view, with its baseline one text size above the frame: top 100
                // and size 20 put the baseline at y = 80.
                canvas.drawText(promptText, viewWidth/2, rcRectTop - promptTextPxSize, paint);
            }
        }

        if (outerRectStrokeWidth > 0) {
            // The paint may still hold the CLEAR mode or text settings from the frame branch, so
            // it is reset before the border is drawn; the border comes after the cut-out, so
            // nothing erases it.
            paint.reset();
            paint.setAntiAlias(true);    //抗锯齿
            paint.setStyle(Paint.Style.STROKE);    //画空心框

            //画外框
            paint.setStrokeWidth(outerRectStrokeWidth);
            if(outerRectColor != 0)
                paint.setColor(outerRectColor);
            // The stroke is centred on the view's edges, so half of its width falls outside the
            // view's bounds.
            canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Setters only store the value; nothing here calls invalidate, so a change shows at the next
     * redraw.
     */
    public void setInnerRectColor(int innerRectColor) {
        this.innerRectColor = innerRectColor;
    }

    public void setInnerRectHeightRatio(float innerRectHeightRatio) {
        this.innerRectHeightRatio = innerRectHeightRatio;
    }

    public void setInnerRectRoundCornerRadius(int innerRectRoundCornerRadius) {
        this.innerRectRoundCornerRadius = innerRectRoundCornerRadius;
    }

    public void setInnerRectStrokeWidth(int innerRectStrokeWidth) {
        this.innerRectStrokeWidth = innerRectStrokeWidth;
    }

    public void setInnerRectWidthRatio(float innerRectWidthRatio) {
        this.innerRectWidthRatio = innerRectWidthRatio;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setOuterRectColor(int outerRectColor) {
        this.outerRectColor = outerRectColor;
    }

    public void setOuterRectStrokeWidth(int outerRectStrokeWidth) {
        this.outerRectStrokeWidth = outerRectStrokeWidth;
    }

    public void setPrompTextColor(int promptTextColor) {
        this.promptTextColor = promptTextColor;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    public void setPromptTextPxSize(int promptTextPxSize) {
        this.promptTextPxSize = promptTextPxSize;
    }
}
