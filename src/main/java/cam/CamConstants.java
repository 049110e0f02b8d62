package cam;

/**
 * The CAM16 constants that the default viewing conditions are computed from.
 */
public final class CamConstants {
   // The D65 white point in XYZ.
   public static final float[] whitePoint = new float[]{95.047F, 100.0F, 108.883F};
   // CAM16's XYZ to cone response matrix.
   public static final float[][] matrix = new float[][]{{0.401288F, 0.650173F, -0.051461F}, {-0.250268F, 1.204414F, 0.045854F}, {-0.002079F, 0.048952F, 0.953127F}};

   /**
    * The relative luminance Y of L* = 50 by the CIE formula; above L* 8 it is the cube of
    * (L* + 16) / 116, times 100.
    */
   public static float luminance() {
      // L* 50 gives fy = 66/116 ≈ 0.569, and 100 times its cube is Y ≈ 18.42.
      double fy = (50.0D + 16.0D) / 116.0D;
      return (float)(100.0D * fy * fy * fy);
   }
}
