package barcode.detector;

import com.google.zxing.ResultPoint;

/**
 * A finder-pattern center, its module size and how many times it was found.
 */
public final class FinderPattern extends ResultPoint {
  public final float posX;
  public final float posY;
  public final float estimatedModuleSize;
  public final int count;

  public FinderPattern(float posX, float posY, float estimatedModuleSize) {
    this(posX, posY, estimatedModuleSize, 1);
  }

  public FinderPattern(float posX, float posY, float estimatedModuleSize, int count) {
    super(posX, posY);
    this.posX = posX;
    this.posY = posY;
    this.estimatedModuleSize = estimatedModuleSize;
    this.count = count;
  }
}
