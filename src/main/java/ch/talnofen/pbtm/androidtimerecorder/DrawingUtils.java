/*
 * Draws a small filled triangle arrow centred on (x, y) and pointing up, down, left or right,
 * using TimeRecorderColors.debugTextPaint. A single static Path is reused across calls and reset
 * at the start of each one.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.graphics.Canvas;
import android.graphics.Path;

import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;

import org.jetbrains.annotations.NotNull;

public class DrawingUtils {

    @NotNull
    private static Path path = new Path();

    public static void drawDirectionButtonArrow(
            @NotNull Canvas canvas,
            float x,
            float y,
            @NotNull Direction direction
    ) {
            // Sizes are in units of 2 × ScreenUtils.getSf(). The tip lies 4 units from the centre
            // and the base 3 units back on the other side, 8 units wide. With getSf() = 1.5, sf =
            // 3 and a LEFT arrow's tip is at x − 12.
            final float sf = 2.0f * ScreenUtils.getSf();
            path.reset();
            if (direction == Direction.LEFT) {
                path.moveTo(x + 3.0f * sf, y - 4.0f * sf);
                path.lineTo(x - 4.0f * sf, y);
                path.lineTo(x + 3.0f * sf, y + 4.0f * sf);
            } else if (direction == Direction.RIGHT) {
                path.moveTo(x - 3.0f * sf, y - 4.0f * sf);
                path.lineTo(x + 4.0f * sf, y);
                path.lineTo(x - 3.0f * sf, y + 4.0f * sf);
            } else if (direction == Direction.UP) {
                path.moveTo(x - 4.0f * sf, y + 3.0f * sf);
                path.lineTo(x, y - 4.0f * sf);
                path.lineTo(x + 4.0f * sf, y + 3.0f * sf);
            } else if (direction == Direction.DOWN) {
                path.moveTo(x - 4.0f * sf, y - 3.0f * sf);
                path.lineTo(x, y + 4.0f * sf);
                path.lineTo(x + 4.0f * sf, y - 3.0f * sf);
            }
            // Closing the path joins the two base corners, so the drawn shape is a triangle.
            path.close();
            canvas.drawPath(path, TimeRecorderColors.debugTextPaint);
        }

    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }

}
