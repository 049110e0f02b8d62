/*
 * Builds one shared set of color-appearance viewing conditions at class load, following the CAM16
 * formulas. It uses the white point, conversion matrix and luminance from CamConstants to derive
 * the degree of adaptation, luminance-level factor, induction factors and achromatic white
 * response. The constructor copies its arguments into fields without checks and stores the
 * rgbScaleFactors array it is given.
 */
package color;

import cam.CamConstants;

public final class CamViewingConditions {
   public static final CamViewingConditions DEFAULT_CONDITIONS;
   /**
    * In DEFAULT_CONDITIONS this receives backgroundRatio, which is CamConstants.luminance()
    * divided by the white point's Y.
    */
   public final float adaptingLuminance;
   public final float achromaticResponse;
   /**
    * Fixed at 1.0 in DEFAULT_CONDITIONS.
    */
   public final float discountFactor;
   public final float fl;
   public final float fourthRootFl;
   public final float nbb;
   public final float ncb;
   public final float[] rgbScaleFactors;
   /**
    * Receives surroundSum, about 0.69 in DEFAULT_CONDITIONS.
    */
   public final float surroundFactor;
   public final float zFactor;

   static {
      float[] whitePoint = CamConstants.whitePoint;
      float luminance = (float) (63.66197723675813D * (double) CamConstants.luminance() / 100.0D);
      float[][] matrix = CamConstants.matrix;
      float whiteX = whitePoint[0];
      float[] row0 = matrix[0];
      float m00 = row0[0];
      // The white point pushed through the matrix row by row gives the white's red, green and blue
      // responses used for adaptation below.
      float redFromX = whiteX * m00;
      float whiteY = whitePoint[1];
      float m01 = row0[1];
      float redFromXY = whiteY * m01 + redFromX;
      float whiteZ = whitePoint[2];
      float m02 = row0[2];
      float redWhite = whiteZ * m02 + redFromXY;
      float[] row1 = matrix[1];
      float greenFromX = row1[0] * whiteX;
      float m11 = row1[1];
      float greenFromXY = m11 * whiteY + greenFromX;
      float m12 = row1[2];
      float greenWhite = m12 * whiteZ + greenFromXY;
      float[] row2 = matrix[2];
      float blueFromX = whiteX * row2[0];
      float blueFromY = row2[1] * whiteY;
      float blueWhite = row2[2] * whiteZ + (blueFromX + blueFromY);
      // Surround is fixed at 1.0, so the first branch always runs and surroundSum is 0.100000046 +
      // 0.59, about 0.69.
      float surround = 1.0F;
      float surroundOffset;
      float surroundBase = 0.59F;
      if(surround >= 0.9D) {
         surroundOffset = 0.100000046F;
      } else {
         surroundOffset = 0.12999998F;
         surroundBase = 0.525F;
      }

      float surroundSum = surroundOffset + surroundBase;
      // Degree of adaptation from the adapting luminance, then clamped to 0..1; the trailing 1.0
      // is a constant multiplier.
      float degree = (1.0F - (float)Math.exp((-luminance - 42.0F) / 92.0F) * 0.2777778F) * 1.0F;
      if((double)degree > 1.0D) {
         degree = 1.0F;
      } else if((double)degree < 0.0D) {
         degree = 0.0F;
      }

      // Each channel's scale blends full adaptation (100 over the white response) with none (1) by
      // the degree; degree 0.8 with redWhite 80 gives 0.8 × 1.25 + 0.2 = 1.2.
      float[] rgbD = new float[]{100.0F / redWhite * degree + 1.0F - degree, 100.0F / greenWhite * degree + 1.0F - degree, 100.0F / blueWhite * degree + 1.0F - degree};
      float k = 1.0F / (5.0F * luminance + 1.0F);
      float k4 = k * k * k * k;
      float k4Complement = 1.0F - k4;
      float cubeRoot = (float)Math.cbrt(5.0D * (double)luminance);
      // FL from k; the k4 × luminance term is 0.2·k⁴·5·luminance simplified.
      float flValue = 0.1F * k4Complement * k4Complement * cubeRoot + k4 * luminance;
      float backgroundRatio = CamConstants.luminance() / whitePoint[1];
      // For a backgroundRatio of 0.2 the induction factor is 0.725 / 0.2^0.2 ≈ 1.0, and zFactor is
      // 1.48 + √0.2 ≈ 1.93.
      float inductionFactor = 0.725F / (float)Math.pow((double)backgroundRatio, 0.2D);
      float redD = rgbD[0];
      double redScaled = redD * flValue * redWhite / 100.0D;
      float greenD = rgbD[1];
      double greenScaled = greenD * flValue * greenWhite / 100.0D;
      float blueD = rgbD[2];
      double blueScaled = flValue * blueD * blueWhite / 100.0D;
      // Adapted white responses use the 0.42 power and then 400x/(27.13+x). Their weighted sum 2R
      // + G + 0.05B times the induction factor becomes achromaticResponse.
      float[] rgbA = new float[]{(float)Math.pow(redScaled, 0.42D), (float)Math.pow(greenScaled, 0.42D), (float)Math.pow(blueScaled, 0.42D)};
      float redA = rgbA[0];
      float greenA = rgbA[1];
      float blueA = rgbA[2];
      float redAdapted = 400.0F * redA / (27.13F + redA);
      float greenAdapted = 400.0F * greenA / (greenA + 27.13F);
      float blueAdapted = 400.0F * blueA / (blueA + 27.13F);
      // The same induction factor fills both nbb and ncb, and the fourth root of FL is stored next
      // to FL.
      DEFAULT_CONDITIONS = new CamViewingConditions(backgroundRatio, (blueAdapted * 0.05F + (redAdapted * 2.0F + greenAdapted)) * inductionFactor, inductionFactor, inductionFactor, surroundSum, 1.0F, rgbD, flValue, (float)Math.pow((double)flValue, 0.25D), (float)Math.sqrt((double)backgroundRatio) + 1.48F);
   }

   public CamViewingConditions(float adaptingLuminance, float achromaticResponse, float nbb, float ncb, float surroundFactor, float discountFactor, float[] rgbScaleFactors, float fl, float fourthRootFl, float zFactor) {
      this.adaptingLuminance = adaptingLuminance;
      this.achromaticResponse = achromaticResponse;
      this.nbb = nbb;
      this.ncb = ncb;
      this.surroundFactor = surroundFactor;
      this.discountFactor = discountFactor;
      this.rgbScaleFactors = rgbScaleFactors;
      this.fl = fl;
      this.fourthRootFl = fourthRootFl;
      this.zFactor = zFactor;
   }
}
