package ch.talnofen.tm.androidtimerecorder;

import android.graphics.Canvas;
import android.graphics.Path;

import ch.talnofen.tm.androidtimerecorder.util.ScreenUtils;

public class DrawingUtils {

  public static enum Direction {
    UP,
    DOWN,
    LEFT,
    RIGHT
  }

  /**
   * One Path shared by all calls and reset each time, so calls must not overlap across threads.
   */
  private static Path path = new Path();

  /**
   * Draws a direction button arrow around the point (x, y).
   *
   * @param x the arrow x coord
   * @param y the arrow y coord
   * @param direction the arrow direction: up, down, right and left
   */
  public static void drawDirectionButtonArrow(Canvas canvas, float x, float y, Direction direction) {
    // Unit u = 2 * scale factor. The tip sits 4u from (x, y), the base 3u behind it and 8u wide.
    // With a scale factor of 1.5, u = 3 px and the tip is 12 px from the centre.
    final float arrowUnit = 2 * ScreenUtils.getSf();

    path.reset();
    if (direction == Direction.LEFT) {
      path.moveTo(x + 3 * arrowUnit, y - 4 * arrowUnit);
      path.lineTo(x - 4 * arrowUnit, y);
      path.lineTo(x + 3 * arrowUnit, y + 4 * arrowUnit);
    } else if (direction == Direction.RIGHT) {
      path.moveTo(x - 3 * arrowUnit, y - 4 * arrowUnit);
      path.lineTo(x + 4 * arrowUnit, y);
      path.lineTo(x - 3 * arrowUnit, y + 4 * arrowUnit);
    } else if (direction == Direction.UP) {
      path.moveTo(x - 4 * arrowUnit, y + 3 * arrowUnit);
      path.lineTo(x, y - 4 * arrowUnit);
      path.lineTo(x + 4 * arrowUnit, y + 3 * arrowUnit);
    } else if (direction == Direction.DOWN) {
      path.moveTo(x - 4 * arrowUnit, y - 3 * arrowUnit);
      path.lineTo(x, y + 4 * arrowUnit);
      path.lineTo(x + 4 * arrowUnit, y - 3 * arrowUnit);
    }
    path.close();
    canvas.drawPath(path, TimeRecorderColors.debugTextPaint);
  }
}
