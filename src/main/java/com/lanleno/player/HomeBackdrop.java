/*
 * Paints a wallpaper-dependent backdrop in a fixed 1280x720 coordinate space scaled to the
 * drawable's bounds. Each style gets the diagonal base gradient, then at most one style layer
 * (dimmed bitmap, glows, ribbon, wave lines, hills or perspective grid), then a vertical shading
 * gradient on top. One Paint is shared, so each step resets style, alpha, colour or shader before
 * drawing. The style is resolved once in the constructor, and the bitmap is decoded only for
 * "living".
 */
package com.lanleno.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws the home screen backdrop for the selected wallpaper on a 1280x720 canvas. */
public final class HomeBackdrop extends Drawable {
    private final String style;
    private final Bitmap lifestyle;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public HomeBackdrop(Context context, String wallpaper) {
        style = Wallpapers.resolve(wallpaper);
        // Other styles keep this null, which routes draw to the style branches below.
        lifestyle = style.equals("living")
                ? BitmapFactory.decodeResource(context.getResources(), R.drawable.home_lifestyle) : null;
    }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();
        // Empty bounds skip drawing entirely, which also avoids a zero scale.
        if (b.width() == 0 || b.height() == 0) return;
        int save = c.save();
        c.clipRect(b);
        c.translate(b.left, b.top);
        // For example, 1920x1080 bounds scale by 1.5 both ways. Bounds that are not 16:9 stretch
        // the scene unevenly.
        c.scale(b.width() / 1280f, b.height() / 720f);
        boolean velvet = style.equals("velvet");

        p.setStyle(Paint.Style.FILL);
        p.setAlpha(255);
        // Velvet uses darker stops. The gradient runs corner to corner, and its opaque colours
        // cover the whole area.
        p.setShader(new LinearGradient(0, 0, 1280, 720,
                velvet ? new int[]{0xFF07050E, 0xFF120A23, 0xFF08050F}
                        : new int[]{0xFF100921, 0xFF21103F, 0xFF100923},
                null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 1280, 720, p);
        p.setShader(null);

        if (lifestyle != null) {
            // The larger ratio makes the bitmap cover both dimensions. For example, a 1000x500
            // bitmap scales by max(1.28, 1.44) = 1.44 to 1440x720 and is centred from x = -80 to
            // 1360.
            float s = Math.max(1280f / lifestyle.getWidth(), 720f / lifestyle.getHeight());
            float w = lifestyle.getWidth() * s, h = lifestyle.getHeight() * s;
            p.setAlpha(65);
            // The vertical offset is 22% of the overflow, so a taller bitmap shows more of its top
            // than its bottom.
            c.drawBitmap(lifestyle, null, new RectF((1280f - w) / 2f, (720f - h) * .22f,
                    (1280f + w) / 2f, (720f - h) * .22f + h), p);
            p.setAlpha(255);
            // setColor also replaces the alpha, so this tint is drawn at the colour's own alpha
            // over the faint bitmap.
            p.setColor(0x99301463);
            c.drawRect(0, 0, 1280, 720, p);
        } else if (style.equals("aurora")) {
            glow(c, 1050, 90, 660, 0x735A28B8);
            glow(c, 370, 650, 540, 0x4B7C35AE);
            Path ribbon = new Path();
            ribbon.moveTo(-100, 560);
            ribbon.cubicTo(240, 300, 580, 650, 1380, 30);
            // The same curve is stroked twice, first wide and faint, then narrow and brighter on
            // top.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(50);
            p.setColor(0x165F42AB);
            c.drawPath(ribbon, p);
            p.setStrokeWidth(14);
            p.setColor(0x22AD83EC);
            c.drawPath(ribbon, p);
        } else if (style.equals("waves")) {
            glow(c, 1100, 620, 620, 0x575826A1);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.7f);
            for (int i = 0; i < 26; i++) {
                Path w = new Path();
                w.moveTo(-50, 370 + i * 11);
                w.cubicTo(330, 170 + i * 9, 610, 680 + i * 6, 1330, 260 + i * 12);
                // Each line adds 1 to the alpha, red and green channels. At i = 25 alpha is 0x3D,
                // so no channel carries into the next.
                p.setColor(0x245F3D96 + i * 0x01010100);
                c.drawPath(w, p);
            }
        } else if (style.equals("horizon")) {
            glow(c, 760, 430, 580, 0x686832AE);
            p.setStyle(Paint.Style.FILL);
            int[] fill = {0xFF27163E, 0xFF1C102F, 0xFF130B22};
            // The three hills are drawn back to front, each lower and darker, and each path is
            // closed along the bottom edge.
            for (int i = 0; i < 3; i++) {
                Path hill = new Path();
                hill.moveTo(0, 540 + i * 45);
                hill.lineTo(270, 380 + i * 55);
                hill.lineTo(430, 470 + i * 45);
                hill.lineTo(680, 315 + i * 70);
                hill.lineTo(970, 500 + i * 32);
                hill.lineTo(1280, 395 + i * 65);
                hill.lineTo(1280, 720);
                hill.lineTo(0, 720);
                hill.close();
                p.setColor(fill[i]);
                c.drawPath(hill, p);
            }
        } else if (style.equals("grid")) {
            glow(c, 1000, 130, 700, 0x453D258C);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(0x194F368C);
            // Lines fan from (640, 250) to bottom-edge points every 100 units from -720 to 2000.
            for (int x = -720; x < 2100; x += 100) c.drawLine(640, 250, x, 720, p);
            // The step (y-240)/4 grows with y (310→327→348…), so horizontals spread toward the
            // bottom. The step is at least 17, so the loop ends.
            for (int y = 310; y < 720; y += (y - 240) / 4) c.drawLine(0, y, 1280, y, p);
        } else if (!velvet) {
            glow(c, 1030, 120, 700, 0x443E2380);
            glow(c, 130, 650, 580, 0x26392B72);
        }

        p.setStyle(Paint.Style.FILL);
        p.setAlpha(255);
        // Slightly darkens the top, leaves the middle clear and darkens the bottom most.
        p.setShader(new LinearGradient(0, 0, 0, 720, new int[]{0x22100921, 0x00100921, 0x77100921}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 1280, 720, p);
        p.setShader(null);
        // Undoes the clip, translate and scale so the caller's canvas state is unchanged.
        c.restoreToCount(save);
    }

    private void glow(Canvas c, float x, float y, float r, int color) {
        p.setStyle(Paint.Style.FILL);
        // Fades from the colour at the centre to fully transparent at radius r. CLAMP keeps the
        // outside transparent, so filling the whole canvas only tints the circle.
        p.setShader(new RadialGradient(x, y, r, color, 0, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 1280, 720, p);
        p.setShader(null);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    /**
     * Reported as opaque because the base gradient's colours are fully opaque over the whole
     * bounds. setAlpha and setColorFilter are ignored.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
