/*
 * Draws stroked line icons, chosen by a string key, on a 64-unit square grid that is scaled to fit
 * the drawable's bounds. The constructor sets up one shared Paint with stroke style, rounded caps
 * and joins, and the Ui.TEXT colour. draw centres the largest square that fits inside the bounds,
 * scales the canvas so grid units map to pixels, then switches on the key to issue path, line, arc
 * and circle calls. The path helper turns flat coordinate lists into polylines. Alpha and
 * colour-filter changes go to the same Paint and request a redraw.
 */
package com.lanleno.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class HomeIcon extends Drawable {
    /**
     * Matched case-sensitively against the switch labels, some of which are capitalised ("Live",
     * "Movies", "Series", "Recent"). Any other key draws a plain circle, and a null key makes the
     * string switch throw NullPointerException.
     */
    private final String kind;
    /**
     * Shared by every shape in draw. Only the star_saved case changes its style, and it sets the
     * style back to STROKE right after use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HomeIcon(String kind) {
        this.kind = kind;
        paint.setColor(Ui.TEXT);
        paint.setStyle(Paint.Style.STROKE);
        // The width is given in grid units because the canvas is scaled before drawing. With a
        // 128-pixel side the scale is 2, so strokes come out 6.2 pixels wide.
        paint.setStrokeWidth(3.1f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The save count is restored at the end, so the translate and scale do not leak into the
        // caller's canvas.
        int save = canvas.save();
        float side = Math.min(bounds.width(), bounds.height());
        // This centres the square on the longer axis. With bounds 0,0,100,60, side is 60 and the
        // shift is (20, 0).
        canvas.translate(bounds.left + (bounds.width() - side) / 2f, bounds.top + (bounds.height() - side) / 2f);
        // Maps the 64-unit grid onto the square. A 60-pixel side gives a scale of 0.9375.
        float scale = side / 64f;
        canvas.scale(scale, scale);
        switch (kind) {
            case "home": {
                Path house = new Path();
                house.moveTo(7, 29); house.lineTo(32, 9); house.lineTo(57, 29);
                house.moveTo(15, 25); house.lineTo(15, 54); house.lineTo(49, 54); house.lineTo(49, 25);
                house.moveTo(27, 54); house.lineTo(27, 38); house.lineTo(37, 38); house.lineTo(37, 54);
                canvas.drawPath(house, paint);
                break;
            }
            case "support":
                canvas.drawArc(10, 9, 54, 53, 180, 180, false, paint);
                canvas.drawRoundRect(9, 29, 18, 46, 4, 4, paint);
                canvas.drawRoundRect(46, 29, 55, 46, 4, 4, paint);
                canvas.drawLine(50, 46, 45, 55, paint);
                canvas.drawLine(45, 55, 33, 55, paint);
                break;
            case "device":
                canvas.drawRoundRect(9, 7, 55, 43, 5, 5, paint);
                canvas.drawLine(32, 44, 32, 54, paint);
                canvas.drawLine(21, 56, 43, 56, paint);
                break;
            case "wallpaper":
                canvas.drawRoundRect(7, 9, 57, 55, 5, 5, paint);
                canvas.drawCircle(43, 21, 5, paint);
                canvas.drawPath(path(9,45,23,29,37,45,46,36,55,47), paint);
                break;
            case "sort":
                canvas.drawLine(11, 17, 45, 17, paint);
                canvas.drawLine(11, 31, 36, 31, paint);
                canvas.drawLine(11, 45, 27, 45, paint);
                canvas.drawLine(49, 30, 49, 54, paint);
                canvas.drawLine(42, 47, 49, 54, paint);
                canvas.drawLine(49, 54, 56, 47, paint);
                break;
            case "fit":
                canvas.drawLine(9, 24, 9, 10, paint); canvas.drawLine(9, 10, 24, 10, paint);
                canvas.drawLine(40, 10, 55, 10, paint); canvas.drawLine(55, 10, 55, 24, paint);
                canvas.drawLine(55, 40, 55, 54, paint); canvas.drawLine(55, 54, 40, 54, paint);
                canvas.drawLine(24, 54, 9, 54, paint); canvas.drawLine(9, 54, 9, 40, paint);
                break;
            case "audio":
                Path speaker = path(10,25,20,25,31,15,31,49,20,39,10,39);
                speaker.close(); canvas.drawPath(speaker, paint);
                canvas.drawArc(25, 19, 49, 45, -65, 130, false, paint);
                canvas.drawArc(23, 10, 60, 54, -60, 120, false, paint);
                break;
            case "subtitles":
                canvas.drawRoundRect(7, 13, 57, 51, 5, 5, paint);
                canvas.drawLine(15, 35, 29, 35, paint); canvas.drawLine(35, 35, 49, 35, paint);
                canvas.drawLine(15, 43, 24, 43, paint); canvas.drawLine(30, 43, 49, 43, paint);
                break;
            case "back":
                canvas.drawLine(13, 32, 53, 32, paint);
                canvas.drawLine(13, 32, 29, 16, paint);
                canvas.drawLine(13, 32, 29, 48, paint);
                break;
            case "more":
                canvas.drawCircle(14, 32, 3, paint);
                canvas.drawCircle(32, 32, 3, paint);
                canvas.drawCircle(50, 32, 3, paint);
                break;
            case "search":
                canvas.drawCircle(27, 27, 17, paint);
                canvas.drawLine(40, 40, 55, 55, paint);
                break;
            case "star":
            case "star_saved":
                Path star = new Path();
                for (int point = 0; point < 10; point++) {
                    // The angle starts straight up and steps by 36 degrees over ten vertices. Even
                    // indices sit on the outer radius of 24 and odd ones on the inner radius of
                    // 11, which gives five points around (32, 33).
                    double angle = -Math.PI / 2 + point * Math.PI / 5;
                    float radius = point % 2 == 0 ? 24f : 11f;
                    float x = 32 + (float) Math.cos(angle) * radius;
                    float y = 33 + (float) Math.sin(angle) * radius;
                    if (point == 0) {
                        star.moveTo(x, y);
                    } else {
                        star.lineTo(x, y);
                    }
                }
                star.close();
                if (kind.equals("star_saved")) {
                    paint.setStyle(Paint.Style.FILL);
                }
                canvas.drawPath(star, paint);
                // Resets the style because the Paint is shared and later draws expect outlines.
                paint.setStyle(Paint.Style.STROKE);
                break;
            case "refresh":
                canvas.drawArc(12, 12, 52, 52, 40, 300, false, paint);
                canvas.drawPath(path(43,20,51,25,54,15), paint);
                break;
            case "next":
            case "previous": {
                boolean previous = kind.equals("previous");
                // For "previous", the triangle runs (51,15) to (22,32) to (51,49) and points left,
                // with its bar at x=13. For "next", it runs (13,15) to (42,32) to (13,49) and
                // points right, with its bar at x=51.
                float left = previous ? 22 : 13, right = previous ? 51 : 42;
                Path arrow = path(previous ? right : left,15,previous ? left : right,32,previous ? right : left,49);
                arrow.close();
                canvas.drawPath(arrow, paint);
                canvas.drawLine(previous ? 13 : 51,15,previous ? 13 : 51,49,paint);
                break;
            }
            case "Live":
                canvas.drawRoundRect(8, 17, 56, 48, 7, 7, paint);
                canvas.drawLine(22, 7, 32, 16, paint); canvas.drawLine(43, 7, 32, 16, paint);
                canvas.drawLine(23, 49, 20, 56, paint); canvas.drawLine(42, 49, 45, 56, paint);
                break;
            case "Movies":
                canvas.drawRoundRect(8, 24, 56, 53, 5, 5, paint);
                Path shutter = path(8,24,6,13,52,5,55,16);
                shutter.close(); canvas.drawPath(shutter, paint);
                canvas.drawLine(19,11,14,22,paint); canvas.drawLine(34,8,28,20,paint); canvas.drawLine(48,6,42,18,paint);
                break;
            case "Series":
                canvas.drawRoundRect(9, 16, 55, 54, 6, 6, paint);
                canvas.drawLine(16,8,48,8,paint); canvas.drawLine(21,2,43,2,paint);
                Path play = path(27,27,40,35,27,43); play.close(); canvas.drawPath(play,paint);
                break;
            case "categories":
            case "playlists":
                canvas.drawRoundRect(8, 11, 56, 53, 5, 5, paint);
                // Draws three rows, at y = 21, 32 and 43, each a dot followed by a line.
                for (int y = 21; y <= 43; y += 11) { canvas.drawCircle(17,y,1,paint); canvas.drawLine(25,y,47,y,paint); }
                break;
            case "Recent": {
                // Starts at the top and sweeps 310 degrees, leaving a 50-degree gap.
                canvas.drawArc(10,10,54,54,-90,310,false,paint);
                Path resume = path(27,22,42,32,27,42); resume.close(); canvas.drawPath(resume,paint); break;
            }
            case "settings":
                // Eight teeth at 45-degree steps, each a radial segment from radius 21 to 27
                // around the centre.
                for (int i = 0; i < 8; i++) { double a = Math.PI * i / 4; canvas.drawLine(32+(float)Math.cos(a)*21,32+(float)Math.sin(a)*21,32+(float)Math.cos(a)*27,32+(float)Math.sin(a)*27,paint); }
                canvas.drawCircle(32,32,19,paint); canvas.drawCircle(32,32,7,paint); break;
            default: canvas.drawCircle(32,32,20,paint);
        }
        // Undoes the translate and scale applied after the save.
        canvas.restoreToCount(save);
    }

    // Builds an open polyline from consecutive x,y pairs.
    private static Path path(float... points) {
        // The caller must pass an even count of at least two values. An odd count makes points[i +
        // 1] run past the array.
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        return path;
    }

    @Override
    public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
