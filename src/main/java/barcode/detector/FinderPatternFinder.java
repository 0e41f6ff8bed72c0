/*
 * Confirms candidate finder-pattern centers of a two-dimensional barcode in a BitMatrix and
 * collects them. A horizontal scan that saw a dark-light-dark-light-dark run of about 1:1:3:1:1
 * passes its five run lengths to handlePossibleCenter. That method re-measures the same ratio
 * vertically, then horizontally through the refined row, then along the up-left/down-right
 * diagonal. A candidate that passes all three is averaged into a nearby stored center or appended
 * to possibleCenters, and hasConfirmedCenters and the two comparators then judge that list. Every
 * cross-check reuses the single crossCheckStates buffer, zeroed by getCrossCheckStates before each
 * pass, so calls on one instance share that scratch state.
 */
package barcode.detector;

import com.google.zxing.ResultPointCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.google.zxing.common.BitMatrix;

public class FinderPatternFinder {


  public final BitMatrix image;
  /**
   * Candidates found so far; each entry's count tells how many detections were averaged into it.
   */
  public final List<FinderPattern> possibleCenters;
  public boolean found;
  /**
   * Scratch buffer of five run lengths shared by every cross-check pass; its contents hold only
   * until the next getCrossCheckStates call.
   */
  public final int[] crossCheckStates;
  /**
   * May be null; when set, it is told of each newly added center but not of merges.
   */
  public final ResultPointCallback callback;

  public FinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback) {
    this.image = image;
    this.possibleCenters = new ArrayList<>();
    this.crossCheckStates = new int[5];
    this.callback = resultPointCallback;
  }

  /**
   * Returns the middle of the centre run by counting back from end, the index just past the last
   * dark run; counts {1,1,3,1,1} with end 20 give 20 - 1 - 1 - 3/2 = 16.5.
   */
  public static float centerFromEnd(int[] stateCount, int end) {
    return (end - stateCount[4] - stateCount[3]) - (float) stateCount[2] / 2.f;
  }

  /**
   * stateCount holds the five run lengths of a horizontal hit on row i ending just before column
   * j. Returns true only when all three cross-checks pass and the candidate was stored or merged,
   * with the module size estimated as the horizontal total divided by 7.
   */
  public final boolean handlePossibleCenter(int[] stateCount, int i, int j) {
    int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
    int centerJ = (int) centerFromEnd(stateCount, j);
    // The centre run length caps each outer run in the straight cross-checks, so a run longer than
    // the whole centre aborts the scan early.
    int maxCount = stateCount[2];
    BitMatrix matrix = image;

    // Cross-check vertically through the candidate column
    int maxI = matrix.getHeight();
    int[] crossCheckStates = getCrossCheckStates();
    float centerI;
    int i2 = i;
    // Walk up from row i while dark, counting the centre run; reaching the top edge rejects the
    // candidate.
    while (i2 >= 0 && matrix.get(centerJ, i2)) {
      crossCheckStates[2] = crossCheckStates[2] + 1;
      i2--;
    }
    if (i2 < 0) {
      centerI = Float.NaN;
    } else {
      // Above the centre, the light run and the outer dark run may each reach maxCount before the
      // scan gives up.
      while (i2 >= 0 && !matrix.get(centerJ, i2) && crossCheckStates[1] <= maxCount) {
        crossCheckStates[1] = crossCheckStates[1] + 1;
        i2--;
      }
      if (i2 < 0 || crossCheckStates[1] > maxCount) {
        centerI = Float.NaN;
      } else {
        while (i2 >= 0 && matrix.get(centerJ, i2) && crossCheckStates[0] <= maxCount) {
          crossCheckStates[0] = crossCheckStates[0] + 1;
          i2--;
        }
        if (crossCheckStates[0] > maxCount) {
          centerI = Float.NaN;
        } else {
          // Then walk down from the row below i; on this side the light and dark runs must stay
          // below maxCount.
          int i3 = i + 1;
          while (i3 < maxI && matrix.get(centerJ, i3)) {
            crossCheckStates[2] = crossCheckStates[2] + 1;
            i3++;
          }
          if (i3 == maxI) {
            centerI = Float.NaN;
          } else {
            while (i3 < maxI && !matrix.get(centerJ, i3) && crossCheckStates[3] < maxCount) {
              crossCheckStates[3] = crossCheckStates[3] + 1;
              i3++;
            }
            if (i3 == maxI || crossCheckStates[3] >= maxCount) {
              centerI = Float.NaN;
            } else {
              while (i3 < maxI && matrix.get(centerJ, i3) && crossCheckStates[4] < maxCount) {
                crossCheckStates[4] = crossCheckStates[4] + 1;
                i3++;
              }
              if (crossCheckStates[4] >= maxCount) {
                centerI = Float.NaN;
              } else if (Math.abs(((crossCheckStates[0] + crossCheckStates[1]) + crossCheckStates[2]) + crossCheckStates[3] + crossCheckStates[4] - stateCountTotal) * 5 >= stateCountTotal * 2) {
                centerI = Float.NaN;
              } else if (isCrossCheckValid(crossCheckStates)) {
                // The centre row is measured back from i3, the first row past the lower dark run.
                centerI = centerFromEnd(crossCheckStates, i3);
              } else {
                centerI = Float.NaN;
              }
            }
          }
        }
      }
    }
    if (Float.isNaN(centerI)) {
      return false;
    }

    // Cross-check horizontally through the vertical center
    int centerRow = (int) centerI;
    int maxJ = matrix.getWidth();
    crossCheckStates = getCrossCheckStates();
    float centerX;
    int j2 = centerJ;
    while (j2 >= 0 && matrix.get(j2, centerRow)) {
      crossCheckStates[2] = crossCheckStates[2] + 1;
      j2--;
    }
    if (j2 < 0) {
      centerX = Float.NaN;
    } else {
      while (j2 >= 0 && !matrix.get(j2, centerRow) && crossCheckStates[1] <= maxCount) {
        crossCheckStates[1] = crossCheckStates[1] + 1;
        j2--;
      }
      if (j2 < 0 || crossCheckStates[1] > maxCount) {
        centerX = Float.NaN;
      } else {
        while (j2 >= 0 && matrix.get(j2, centerRow) && crossCheckStates[0] <= maxCount) {
          crossCheckStates[0] = crossCheckStates[0] + 1;
          j2--;
        }
        if (crossCheckStates[0] > maxCount) {
          centerX = Float.NaN;
        } else {
          int j3 = centerJ + 1;
          while (j3 < maxJ && matrix.get(j3, centerRow)) {
            crossCheckStates[2] = crossCheckStates[2] + 1;
            j3++;
          }
          if (j3 == maxJ) {
            centerX = Float.NaN;
          } else {
            while (j3 < maxJ && !matrix.get(j3, centerRow) && crossCheckStates[3] < maxCount) {
              crossCheckStates[3] = crossCheckStates[3] + 1;
              j3++;
            }
            if (j3 == maxJ || crossCheckStates[3] >= maxCount) {
              centerX = Float.NaN;
            } else {
              while (j3 < maxJ && matrix.get(j3, centerRow) && crossCheckStates[4] < maxCount) {
                crossCheckStates[4] = crossCheckStates[4] + 1;
                j3++;
              }
              if (crossCheckStates[4] >= maxCount) {
                centerX = Float.NaN;
              } else if (Math.abs(((crossCheckStates[0] + crossCheckStates[1]) + crossCheckStates[2]) + crossCheckStates[3] + crossCheckStates[4] - stateCountTotal) * 5 >= stateCountTotal) {
                centerX = Float.NaN;
              } else if (isCrossCheckValid(crossCheckStates)) {
                centerX = centerFromEnd(crossCheckStates, j3);
              } else {
                centerX = Float.NaN;
              }
            }
          }
        }
      }
    }
    if (Float.isNaN(centerX)) {
      return false;
    }

    // Cross-check along the diagonal through the new center
    int centerColumn = (int) centerX;
    crossCheckStates = getCrossCheckStates();
    boolean diagonalValid = false;
    int k = 0;
    while (centerRow >= k && centerColumn >= k && image.get(centerColumn - k, centerRow - k)) {
      crossCheckStates[2] = crossCheckStates[2] + 1;
      k++;
    }
    // Each up-left run must be non-empty before the next is measured; unlike the straight passes,
    // these loops are bounded only by the image edge, not by maxCount.
    if (crossCheckStates[2] != 0) {
      while (centerRow >= k && centerColumn >= k && !image.get(centerColumn - k, centerRow - k)) {
        crossCheckStates[1] = crossCheckStates[1] + 1;
        k++;
      }
      if (crossCheckStates[1] != 0) {
        while (centerRow >= k && centerColumn >= k && image.get(centerColumn - k, centerRow - k)) {
          crossCheckStates[0] = crossCheckStates[0] + 1;
          k++;
        }
        if (crossCheckStates[0] != 0) {
          int maxRow = image.getHeight();
          int maxColumn = image.getWidth();
          // The down-right walk starts one pixel past the centre and adds to the same centre
          // count.
          int step = 1;
          while (centerRow + step < maxRow && centerColumn + step < maxColumn
                  && image.get(centerColumn + step, centerRow + step)) {
            crossCheckStates[2] = crossCheckStates[2] + 1;
            step++;
          }
          while (centerRow + step < maxRow && centerColumn + step < maxColumn
                  && !image.get(centerColumn + step, centerRow + step)) {
            crossCheckStates[3] = crossCheckStates[3] + 1;
            step++;
          }
          if (crossCheckStates[3] != 0) {
            while (centerRow + step < maxRow && centerColumn + step < maxColumn
                    && image.get(centerColumn + step, centerRow + step)) {
              crossCheckStates[4] = crossCheckStates[4] + 1;
              step++;
            }
            if (crossCheckStates[4] != 0) {
              int total = 0;
              boolean allSet = true;
              for (int n = 0; n < 5; n++) {
                int count = crossCheckStates[n];
                if (count == 0) {
                  allSet = false;
                  break;
                }
                total += count;
              }
              if (allSet && total >= 7) {
                float moduleSize = total / 7.0f;
                // The tolerance is about three quarters of a module, looser than the half module
                // of isCrossCheckValid; a total of 14 gives module 2, so outer runs of 1 to 3 and
                // a centre of 2 to 10 pass.
                float maxVariance = moduleSize / 1.333f;
                diagonalValid = Math.abs(moduleSize - crossCheckStates[0]) < maxVariance
                        && Math.abs(moduleSize - crossCheckStates[1]) < maxVariance
                        && Math.abs(moduleSize * 3.0f - crossCheckStates[2]) < 3.0f * maxVariance
                        && Math.abs(moduleSize - crossCheckStates[3]) < maxVariance
                        && Math.abs(moduleSize - crossCheckStates[4]) < maxVariance;
              }
            }
          }
        }
      }
    }
    if (!diagonalValid) {
      return false;
    }

    // Merge with a close existing center or add a new one
    float estimatedModuleSize = stateCountTotal / 7.0f;
    boolean merged = false;
    for (int index = 0; index < possibleCenters.size(); index++) {
      FinderPattern center = possibleCenters.get(index);
      boolean aboutEquals = false;
      if (Math.abs(centerI - center.posY) <= estimatedModuleSize && Math.abs(centerX - center.posX) <= estimatedModuleSize) {
        float moduleSizeDiff = Math.abs(estimatedModuleSize - center.estimatedModuleSize);
        aboutEquals = moduleSizeDiff <= 1.0f || moduleSizeDiff <= center.estimatedModuleSize;
      }
      if (!aboutEquals) {
        continue;
      }
      int newCount = center.count + 1;
      float oldCount = center.count;
      // Running average weighted by count; posX 10 with count 1 and a new centerX of 12 gives (10
      // * 1 + 12) / 2 = 11 with count 2.
      possibleCenters.set(index, new FinderPattern(
              (center.posX * oldCount + centerX) / newCount,
              (center.posY * oldCount + centerI) / newCount,
              (oldCount * center.estimatedModuleSize + estimatedModuleSize) / newCount,
              newCount));
      merged = true;
      break;
    }
    if (!merged) {
      // A new center goes to the end of the list, and only this case is reported to the callback.
      FinderPattern point = new FinderPattern(centerX, centerI, estimatedModuleSize);
      possibleCenters.add(point);
      ResultPointCallback callback = this.callback;
      if (callback != null) {
        callback.foundPossibleResultPoint(point);
      }
    }
    return true;
  }

  /**
   * Checks the five runs against 1:1:3:1:1: every run non-zero, a total of at least 7, each outer
   * run within half a module of the average and the centre within one and a half modules of three.
   * A total of 14 gives module 2, so each outer run must be exactly 2 and the centre 4 to 8.
   */
  public static boolean isCrossCheckValid(int[] stateCount) {
    int stateCountTotal = 0;
    for (int i = 0; i < 5; i++) {
      int each = stateCount[i];
      if (each == 0) {
        return false;
      }
      stateCountTotal +=  each;
    }
    if (stateCountTotal < 7) {
      return false;
    }
    float averageModuleSize = stateCountTotal / 7.0f;
    float maxVariance = averageModuleSize / 2.0f;
    if (Math.abs(averageModuleSize - stateCount[0]) < maxVariance &&
    Math.abs(averageModuleSize - stateCount[1]) < maxVariance &&
    Math.abs(3.0f * averageModuleSize - stateCount[2]) < 3.0f * maxVariance &&
    Math.abs(averageModuleSize - stateCount[3]) < maxVariance &&
    Math.abs(averageModuleSize - stateCount[4]) < maxVariance) {
      return true;
    } else {
      return false;
    }
  }

  public final void resetCounts(int[] stateCount) {
    for (int i = 0; i < stateCount.length; i++) {
      stateCount[i] = 0;
    }
  }

  /**
   * Zeroes and returns the shared buffer, so any array obtained from an earlier call is cleared as
   * well.
   */
  public final int[] getCrossCheckStates() {
    resetCounts(crossCheckStates);
    return crossCheckStates;
  }

  /**
   * Drops the first two counts, moves the last three down two slots, and sets slot 3 to 1 and slot
   * 4 to 0; {a,b,c,d,e} becomes {c,d,e,1,0}.
   */
  public final void shiftCrossCheckStates(int[] stateCount) {
    stateCount[0] = stateCount[2];
    stateCount[1] = stateCount[3];
    stateCount[2] = stateCount[4];
    stateCount[3] = 1;
    stateCount[4] = 0;
  }

  /**
   * True when at least three centers were seen two or more times and the sizes agree. The
   * confirmed sizes are summed and divided by the size of the whole list, and the absolute
   * deviations of all centers from that average must total no more than 5% of the sum.
   */
  public final boolean hasConfirmedCenters() {
    int centerCount = possibleCenters.size();
    float sum = 0.0f;
    int confirmedCount = 0;
    for (FinderPattern center : possibleCenters) {
      if (center.count >= 2) {
        confirmedCount++;
        sum +=  center.estimatedModuleSize;
      }
    }
    if (confirmedCount < 3) {
      return false;
    }
    float average = sum / centerCount;
    float totalModuleSizeDeviation = 0.0f;
    for (FinderPattern center : possibleCenters) {
      totalModuleSizeDeviation += Math.abs(center.estimatedModuleSize - average);
    }
    return totalModuleSizeDeviation <= 0.05f * sum;
  }

  /**
   * Orders centers by count, highest first, and breaks ties by how close each size is to
   * averageModuleSize, closest first.
   */
  public static final class CountDeviationComparator implements Serializable, Comparator<FinderPattern> {

    public final float averageModuleSize;

    public CountDeviationComparator(float averageModuleSize) {
      this.averageModuleSize = averageModuleSize;
    }

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      int countCompare = Integer.compare(center2.count, center1.count);
      if (countCompare == 0) {
        return Float.compare(Math.abs(center1.estimatedModuleSize - averageModuleSize),
                             Math.abs(center2.estimatedModuleSize - averageModuleSize));
      }
      return countCompare;
    }

  }

  /**
   * Orders centers by how far their size lies from estimatedModuleSize, farthest first, because
   * the arguments are compared in reverse.
   */
  public static final class DeviationComparator implements Serializable, Comparator<FinderPattern> {

    public final float estimatedModuleSize;

    public DeviationComparator(float estimatedModuleSize) {
      this.estimatedModuleSize = estimatedModuleSize;
    }

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      return Float.compare(Math.abs(center2.estimatedModuleSize - estimatedModuleSize),
                           Math.abs(center1.estimatedModuleSize - estimatedModuleSize));
    }

  }

}
