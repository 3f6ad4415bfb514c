package hftl.FaceLenses.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import hftl.FaceLenses.R;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class EffectCartoon extends Effect {
	final static int MAX_CARTOON_COLOUR      = 10;
	final static int MAX_CARTOON_LUMINANCE   = 10;
	final static int MAX_CARTOON_CONTOUR_PROB= 10;
	final static int MAX_CARTOON_CONTOUR_THICKNESS= 8;

	private int colorVariety = 4;
	private int luminanceVariety = 1;
	private int contourProb = 5;
	private int contourStrength = 2;
	private byte[] buffYContour = null;
	private byte[] buffYPreview = null;
	private byte[] buffUPreview = null;
	private byte[] buffVPreview = null;
	private byte[] buffEdgePreview = null;
	private byte[] buffYContourFull = null;
	private byte[] buffYFull = null;
	private byte[] buffUFull = null;
	private byte[] buffVFull = null;
	private byte[] buffEdgeFull = null;
	private Mat    frameYPreview;
	private Mat    edgeFramePreview;
	private Mat    frameYFull;
	private Mat    edgeFrameFull;

	public EffectCartoon(Context context, Bundle savedInstanceState) {
		super(context, savedInstanceState);

		if (savedInstanceState != null) {
			// Keys are prefixed with the simple class name, matching onSaveInstance.
			colorVariety = savedInstanceState.getInt(getClass().getSimpleName()+".colorVariety", 4);
			contourProb = savedInstanceState.getInt(getClass().getSimpleName()+".contourProb", 5);
			contourStrength = savedInstanceState.getInt(getClass().getSimpleName()+".contourStrength", 3);
			luminanceVariety = savedInstanceState.getInt(getClass().getSimpleName()+".luminanceVariety", 1);
		}
	}
	
	@Override
	public String getName() {
		return context.getString(R.string.mode_4);
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.info_title_cartoon);
	}

	@Override
	public String getDescription() {
		return context.getString(R.string.info_msg_cartoon);
	}

	@Override
	public void onSaveInstance(Bundle outState) {
		// save the effect specific instance state
		outState.putInt(getClass().getSimpleName() + ".colorVariety", colorVariety);
		outState.putInt(getClass().getSimpleName() + ".contourProb", contourProb);
		outState.putInt(getClass().getSimpleName() + ".contourStrength", contourStrength);
		outState.putInt(getClass().getSimpleName() + ".luminanceVariety", luminanceVariety);
	}

	@Override
	public void onOptionsClick() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cartoon_options);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView textContourStrength = new TextView(context);
		final TextView textColor = new TextView(context);
		final TextView textContourProb = new TextView(context);
		final TextView textIntensity = new TextView(context);

		// create labels and seekbars dynamically
		final TextView textViews[] = new TextView[]{textIntensity, textColor, textContourStrength, textContourProb};
		// These arrays are parallel to textViews; the entry at each index must describe the same
		// setting.
		final int maxValues[] = new int[]{MAX_CARTOON_LUMINANCE, MAX_CARTOON_COLOUR
										, MAX_CARTOON_CONTOUR_THICKNESS, MAX_CARTOON_CONTOUR_PROB};
		final int titleResources[] = new int[]{R.string.cartoon_intensity_dialog_title
												, R.string.cartoon_colour_dialog_title
												, R.string.cartoon_contour_dialog_title
												, R.string.cartoon_contourProb_dialog_title};
		final int currentValues[] = new int[]{luminanceVariety, colorVariety, contourStrength, contourProb};
		for (int i = 0; i < textViews.length; i++) {
			final TextView textView = textViews[i];
			final int maxVal = maxValues[i];
			final String title = context.getString(titleResources[i]);
			final int savedValue = currentValues[i];
			textView.setText(String.format(title + ": %d", savedValue));
			textView.setPadding(10, 1, 10, 1);
			final SeekBar seekBar = new SeekBar(context);
			seekBar.setMax(maxVal);
			seekBar.setPadding(10, 1, 10, 1);
			seekBar.setKeyProgressIncrement(1);
			seekBar.setProgress(savedValue);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Reference comparison routes each seek bar to the field its label belongs to.
					if (textView == textContourStrength) {
						contourStrength = progress;
					} else if (textView == textColor) {
						colorVariety = progress;
					} else if (textView == textContourProb) {
						contourProb = progress;
					} else if (textView == textIntensity) {
						luminanceVariety = progress;
					}
					textView.setText(String.format(title + ": %d", progress));
					seekBar.setProgress(progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(textView);
			layout.addView(seekBar);
		}

		builder.setView(layout);	
		builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
			dialog.cancel();
		});
		AlertDialog alertDialog = builder.create();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.shape);
		}
		alertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		alertDialog.show();
	}


	protected void resetPreviewFrame(Mat frame) {
		// Each plane stores one byte per pixel, so sizePreview must cover at least widthPreview *
		// heightPreview.
		buffYContour = new byte[sizePreview];
		buffYPreview = new byte[sizePreview];
		buffUPreview = new byte[sizePreview];
		buffVPreview = new byte[sizePreview];
		buffEdgePreview = new byte[sizePreview];
		frameYPreview = new Mat(heightPreview, widthPreview, CvType.CV_8UC1, new Scalar(1));
		edgeFramePreview = new Mat(heightPreview, widthPreview, CvType.CV_8UC1, new Scalar(1));
	}

	protected void resetFullFrame(Mat frame) {
		buffYContourFull = new byte[sizeFull];
		buffYFull = new byte[sizeFull];
		buffUFull = new byte[sizeFull];
		buffVFull = new byte[sizeFull];
		buffEdgeFull = new byte[sizeFull];
		frameYFull = new Mat(heightFull, widthFull, CvType.CV_8UC1, new Scalar(1));
		edgeFrameFull = new Mat(heightFull, widthFull, CvType.CV_8UC1, new Scalar(1));
	}

	private void getContours(Mat frameLuminance, Mat contourFrame, boolean preview) {
		/*
		 * Calculate the gradients of the luminance image
		 */
		final int width  = frameLuminance.width();
		byte []buffYContour;
		int startXcontour;
		int startYcontour;
		int endXcontour;
		int endYcontour;
		int maxImageVal = 511;
		int gradientH[] = new int[maxImageVal + 1];

		// With no thickness, contourFrame is left untouched. The caller ignores buffEdge whenever
		// contourStrength is 0.
		if(contourStrength == 0) {
			return;
		}

		if (preview) {
			buffYContour = this.buffYContour;
			startXcontour = startXPreview;
			startYcontour = startYPreview;
			endXcontour = endXPreview;
			endYcontour = endYPreview;
		} else {
			buffYContour = this.buffYContourFull;
			startXcontour = startXFull;
			startYcontour = startYFull;
			endXcontour = endXFull;
			endYcontour = endYFull;
		}

		frameLuminance.get(0, 0, buffYContour);

		// Each pixel reads its 8 neighbours at ofs ± width ± 1, so the start and end bounds must
		// keep a one-pixel margin inside the frame or the index leaves the buffer.
		for (int y = startYcontour, rowOfs = y*width; y <= endYcontour; y++, rowOfs+=width) {
			for (int x = startXcontour, ofs = rowOfs+startXcontour; x <= endXcontour; x++, ofs++) {
				// 3x3 neighbourhood of the current pixel
				int Y1 = buffYContour[ofs-width-1] & 0xff; // top left
				int Y2 = buffYContour[ofs-width] & 0xff; // top middle
				int Y3 = buffYContour[ofs-width+1] & 0xff; // top right

				int Y4 = buffYContour[ofs+1] & 0xff; // middle right
				int Y6 = buffYContour[ofs-1] & 0xff; // middle left

				int Y7 = buffYContour[ofs+width-1] & 0xff; // bottom left
				int Y8 = buffYContour[ofs+width] & 0xff; // bottom middle
				int Y9 = buffYContour[ofs+width+1] & 0xff; // bottom right
				double diff1 = Y1-Y7+Y2-Y8+Y3-Y9;
				double diff2 = Y6-Y4+Y1-Y3+Y7-Y9;
				// diff1 and diff2 can each reach 3 * 255, so the magnitude can exceed 1000. It is
				// capped at 511 to stay inside the 512-bin histogram.
				int stepX = (int)Math.min(maxImageVal, Math.sqrt(diff1 * diff1 + diff2 * diff2));
				gradientH[stepX]++;
			}
		}

		/*
		 * Find the gradient threshold above which about contourProb/175 of the pixels lie
		 */
		int totalpixels = (endXcontour-startXcontour) * (endYcontour-startYcontour);
		int gradientThreshold = 100;
		int sum = 0;
		// The search runs from the strongest gradient downwards and never looks at bins 100 or
		// lower. If too few strong gradients exist, the threshold stays 100. For example, a
		// 101x101 area with contourProb 5 needs more than 10000 * 5 / 175 = 285 pixels.
		for(int i = maxImageVal; i > 100; i--) {
			sum+=gradientH[i];

			// At the slider maximum of 10, about 10/175, or 5.7%, of pixels are marked as strong
			// edges.
			if(sum > totalpixels*contourProb/(175))
			{
				gradientThreshold = i;
				break;
			}
		}

		/*
		 * Lower thresholds (e.g. thresh1 as calculated below) allow to detect certain gradients which are not picked up when thresholding with the higher value of gradientThreshold.
		 */
		int thresh1 = gradientThreshold/2;
		// The blur is in place, so the caller passes a clone in order to keep frameResultY
		// unblurred for quantization.
		if(!preview)
			Imgproc.GaussianBlur(frameLuminance, frameLuminance, new Size(3,3), 0, 0);
		Imgproc.Canny(frameLuminance, contourFrame, thresh1, gradientThreshold, 3, false);
	}

	@Override
	public Mat getEffectImage(Mat input, boolean preview, boolean lensMoving, boolean faceCheck, boolean isPortrait, int rotated) {

		/*
		 * Note: this effect quantizes colours in YCbCr color space (referred to as YUV),
		 * which is why below the RGB byte array stored in the input Mat is converted to
		 * a Y plane and a U+V plane. The quantized values are converted back to RGB
		 * and written to the input Mat as the final output image of this effect.
		 */

		final int CARTOON_COLOUR_CLASSES_COUNT = colorVariety + 1;
		final int CARTOON_LUMINANCE_CLASSES_COUNT = luminanceVariety + 1;
		final byte oneByte = (byte)0xff;

		int lum, cb, cr;
		int widthResult, byteDepthResult, strideResult, startXResult, startYResult, endXResult, endYResult;
		byte []bufResult;
		int lensX, lensY, ellipseRadiusX, ellipseRadiusY;
		byte []buffYResult;
		byte []buffUResult;
		byte []buffVResult;
		byte []buffEdge;
		int lowerLum[] = new int[CARTOON_LUMINANCE_CLASSES_COUNT];
		int upperLum[] = new int[CARTOON_LUMINANCE_CLASSES_COUNT];
		int lowerCbCr[][] = new int[2][CARTOON_COLOUR_CLASSES_COUNT];
		int upperCbCr[][] = new int[2][CARTOON_COLOUR_CLASSES_COUNT];
		int[][] histograms = new int[3][256];
		int etotal=0; // pixels inside the ellipse (histogram was not made outside)
		Mat  frameResultY;
		Mat  edgeFrame;

		if (preview) {
			lensX = lensXPreview;
			lensY = lensYPreview;
			ellipseRadiusX = ellipseRadiusXPreview;
			ellipseRadiusY = ellipseRadiusYPreview;
			widthResult = widthPreview;
			byteDepthResult = channelsPreview;
			strideResult = stridePreview;
			startXResult = startXPreview;
			startYResult = startYPreview;
			endXResult = endXPreview;
			endYResult = endYPreview;
			bufResult = bufPreview;
			buffYResult  = buffYPreview;
			buffUResult  = buffUPreview;
			buffVResult  = buffVPreview;
			buffEdge  = buffEdgePreview;
			frameResultY  = frameYPreview;
			edgeFrame  = edgeFramePreview;
		} else {
			lensX = lensXFull;
			lensY = lensYFull;
			ellipseRadiusX = ellipseRadiusXFull;
			ellipseRadiusY = ellipseRadiusYFull;
			widthResult = widthFull;
			byteDepthResult = channelsFull;
			strideResult = strideFull;
			startXResult = startXFull;
			startYResult = startYFull;
			endXResult = endXFull;
			endYResult = endYFull;
			bufResult = bufFull;
			buffYResult  = buffYFull;
			buffUResult  = buffUFull;
			buffVResult  = buffVFull;
			buffEdge  = buffEdgeFull;
			frameResultY  = frameYFull;
			edgeFrame  = edgeFrameFull;
		}
		final double ellipseRadiusXSquareInvert = 1.0 / (ellipseRadiusX*ellipseRadiusX);
		final double ellipseRadiusYSquareInvert = 1.0 / (ellipseRadiusY*ellipseRadiusY);

		/*
		 * Convert to YUV and collect histograms of Y, U and V values inside the lens
		 */
		input.get(0, 0, bufResult);

		// start positions of the actual pixel array boundaries inside the buffers
		int srcStartXanchor = startYResult*widthResult; // note that since we ignore startXResult in this part, we don't start at 0 but 0+startYResult*widthResult
		// RGB rows use strideResult and byteDepthResult bytes per pixel, with r, g and b read from
		// the first three bytes. The Y, U and V planes use widthResult bytes per row.
		int dstStartXanchor = startYResult*strideResult; // the RGB buffer uses its own row stride
		int dstAnchor = dstStartXanchor;

		for (int ytmp = startYResult, psrc = srcStartXanchor; ytmp <= endYResult; ytmp++, psrc+=widthResult, dstAnchor+=strideResult) {

			final double yPart = (ytmp-lensY)*(ytmp-lensY)*ellipseRadiusYSquareInvert;
			for (int xtmp = startXResult, xdst = startXResult*byteDepthResult+dstAnchor, pdest = psrc+startXResult; xtmp <= endXResult; xtmp++, xdst+=byteDepthResult, pdest++)
			{
				int r = bufResult[xdst] & 0xff;
				int g = bufResult[xdst+1] & 0xff;
				int b = bufResult[xdst+2] & 0xff;
				// Fixed-point BT.601 conversion scaled by 1024. The Y weights 306 + 601 + 117 sum
				// to 1024, so white stays 255. The U and V weights each sum to 0, so any grey maps
				// to 128.
				buffYResult[pdest] = (byte) (( 306 * r + 601 * g + 117 * b) >> 10);
				buffUResult[pdest] = (byte) (((-173 * r - 339 * g + 512 * b) >> 10) + 128);
				buffVResult[pdest] = (byte) ((( 512 * r - 429 * g -  83 * b) >> 10) + 128);

				// only consider pixels within the face area to produce the histogram
				if( xtmp >= (lensX-ellipseRadiusX) && xtmp <= (lensX+ellipseRadiusX) ) {
					// Pixels with (dx/rx)² + (dy/ry)² < 1 lie inside the elliptical lens and are
					// the only ones counted in the histograms.
					double normedDist = (xtmp - lensX) * (xtmp - lensX) * ellipseRadiusXSquareInvert + yPart;
					if (normedDist < 1.0) {
						etotal++;
						histograms[2][buffYResult[pdest] & 0xff]++;
						histograms[0][buffUResult[pdest] & 0xff]++;
						histograms[1][buffVResult[pdest] & 0xff]++;
					}
				}

			}
		}

		frameResultY.put(0, 0, buffYResult);//Y

		/*
		 * Find edges in the luminance image
		 */
		Mat in = frameResultY.clone();
		getContours(in, edgeFrame, preview);

		// optionally dilate the edges by structuring element (in other words: make the edges thicker),
		// depending on the 'Edge thickness' parameter
		if(contourStrength > 0) {
			// The element is contourStrength pixels square, up to 8. A size of 1 leaves the edges
			// unchanged.
			Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(contourStrength, contourStrength));
			/// Apply the dilation operation
			Imgproc.dilate(edgeFrame, edgeFrame, element);
		}

		in.release();

		/*
		 * Transfer edge and luminance frames to the buffers
		 */
		edgeFrame.get(0,0,buffEdge);
		frameResultY.get(0,0,buffYResult);

		/*
		 * Detect color ranges
		 */
		int half_step_y = (etotal / CARTOON_LUMINANCE_CLASSES_COUNT)>>1;
		int step_y = (etotal / CARTOON_LUMINANCE_CLASSES_COUNT);

		int half_step_c = (etotal / CARTOON_COLOUR_CLASSES_COUNT)>>1;
		int step_c = (etotal / CARTOON_COLOUR_CLASSES_COUNT);

		int sum = 0;
		int prev=1;
		int cntr = 0;
		for (int j= 0; j < 2; j++){
			prev=1;
			cntr =0;
			sum=0;

			upperCbCr[j][0] = 0;
			for (int i=0;i<256;i++) {
				sum+=histograms[j][i];

				if(sum >= half_step_c && prev==1){
					lowerCbCr[j][cntr]=i;
					cntr++;
					prev=0;
				}else if((sum >= step_c)){
					// cntr was already advanced past the class whose midpoint was found, so this
					// stores the start of the next class. upperCbCr[j][0] stays 0 so the lookup
					// loops always end in class 0.
					upperCbCr[j][cntr] = i;
					sum -= step_c;
					prev=1;
				}

				if(cntr==CARTOON_COLOUR_CLASSES_COUNT)
				{
					break;
				}
			}


			// Classes never reached, because the histogram ran out first, inherit the previous
			// class's bounds so the lookup loops still see non-decreasing starts.
			for (int i=1;i<CARTOON_COLOUR_CLASSES_COUNT;i++)
			{
				if(lowerCbCr[j][i]==0)
					lowerCbCr[j][i]=lowerCbCr[j][i-1];

				if(upperCbCr[j][i]==0)
					upperCbCr[j][i]=upperCbCr[j][i-1];
			}
		}

		prev=1;
		cntr =0;
		sum=0;
		upperLum[0] = 0;
		for (int i=0;i<256;i++) {
			sum+=histograms[2][i];
			if(sum >= half_step_y && prev==1){
				lowerLum[cntr]=i;
				cntr++;
				prev=0;
			}
			else if(sum  >= step_y){
				upperLum[cntr] = i;
				sum -= step_y;
				prev=1;
			}
			if(cntr==CARTOON_LUMINANCE_CLASSES_COUNT)
			{
				break;
			}
		}

		for (int i=1;i<CARTOON_LUMINANCE_CLASSES_COUNT;i++)
		{
			if(lowerLum[i]==0)
				lowerLum[i]=lowerLum[i-1];

			if(upperLum[i]==0)
				upperLum[i]=upperLum[i-1];
		}

		/*
		 * Color quantization for the result image
		 */
		int srcOfs = srcStartXanchor+startXResult;
		int dstOfs = dstStartXanchor+startXResult*byteDepthResult;
		for (int y = startYResult; y <= endYResult; y++, dstOfs+=strideResult, srcOfs+=widthResult) {
			final double yPart = (y-lensY)*(y-lensY)*ellipseRadiusYSquareInvert;
			for(int x = startXResult, pOut=dstOfs, pDouble=srcOfs; x <= endXResult; x++, pOut+=byteDepthResult, pDouble++) {
				if( x >= (lensX-ellipseRadiusX) && x <= (lensX+ellipseRadiusX) ) {
					double normedDist = ((x - lensX) * (x- lensX) * ellipseRadiusXSquareInvert + yPart);
					if (normedDist < 1.0) {                 // then we are inside the lens

						// Squaring makes the blend weight grow slowly near the centre. For
						// example, a distance of 0.5 gives 0.25, so the result is 75% cartoon and
						// 25% original.
						normedDist *= normedDist;

						// buffEdge uses the one-byte-per-pixel plane layout, indexed like pDouble
						// rather than the RGB stride. Edge pixels are scaled by the distance, so
						// they are black at the lens centre and fade to the original at the rim.
						if(contourStrength > 0 && buffEdge[y*widthResult+x]!=0)
						{//If it is an edge, darken the pixel depending on the distance from the lens centre.
							double dCol = (bufResult[pOut] & 0xFF) * (normedDist);
							bufResult[pOut] = (byte)dCol;

							dCol =  (bufResult[pOut+1] & 0xFF) * (normedDist);
							bufResult[pOut+1] = (byte)dCol;

							dCol =  (bufResult[pOut+2] & 0xFF) * (normedDist);
							bufResult[pOut+2] = (byte)dCol;
						}
						else{

							cb = buffUResult[pDouble] & 0xff;
							cr = buffVResult[pDouble] & 0xff;

							lum = buffYResult[pDouble] & 0xff;

							// upperLum[k] holds the luminance where class k begins and lowerLum[k]
							// its representative value, so this walks down from the top class
							// until lum is at or above the class start. For example, with starts 0,
							// 90 and 170, lum = 120 stops at class 1 and becomes lowerLum[1].
							int targY = upperLum[CARTOON_LUMINANCE_CLASSES_COUNT-1];
							int lumClassIdx = CARTOON_LUMINANCE_CLASSES_COUNT-1;
							while (lum < targY && lumClassIdx>0) {
								lumClassIdx--;
								targY = upperLum[lumClassIdx];
							}
							lum = lowerLum[lumClassIdx];

							int idxCb = CARTOON_COLOUR_CLASSES_COUNT-1;
							int idxCr = CARTOON_COLOUR_CLASSES_COUNT-1;

							int targCb = upperCbCr[0][CARTOON_COLOUR_CLASSES_COUNT-1];
							int targCr = upperCbCr[1][CARTOON_COLOUR_CLASSES_COUNT-1];

							while(cb < targCb && idxCb>0) {
								idxCb--;
								targCb = upperCbCr[0][idxCb];
							}
							cb = lowerCbCr[0][idxCb]-128;

							while (cr < targCr && idxCr>0) {
								idxCr--;
								targCr = upperCbCr[1][idxCr];
							}
							cr = lowerCbCr[1][idxCr]-128;


							// Inverse conversion with cb and cr already centred on 0; for example,
							// 1436/1024 is about 1.402. The result can leave 0..255, hence the
							// clamps.
							int r = lum + ((-cb + 1436 * cr) >> 10);
							int g = lum + ((-353 * cb - 731 * cr) >> 10);
							int b = lum + ((1814 * cb + cr) >> 10);
							r = Math.max(0, Math.min(255, r));
							g = Math.max(0, Math.min(255, g));
							b = Math.max(0, Math.min(255, b));

							double dCol = (bufResult[pOut] & 0xFF)*(normedDist) + r * (1.0-normedDist);
							bufResult[pOut] = (byte)dCol;

							dCol = (bufResult[pOut+1] & 0xFF)*(normedDist) + g * (1.0-normedDist);
							bufResult[pOut+1] = (byte)dCol;

							dCol = (bufResult[pOut+2] & 0xFF)*(normedDist)  + b * (1.0-normedDist);
							bufResult[pOut+2] = (byte)dCol;

						}
					}
					// This inverts the processing-area border in preview when face detection is off
					// and the lens is not being moved. It sits inside the horizontal lens test, so
					// only border pixels within the lens's x-span are marked.
					if (preview && !lensMoving && !faceCheck && (x==startXResult || x==endXResult || y==startYResult || y==endYResult)) {
						bufResult[pOut] ^= oneByte; //invert all bits of the pixel
						bufResult[pOut+1] ^= oneByte; //invert all bits of the pixel
						bufResult[pOut+2] ^= oneByte; //invert all bits of the pixel
					}
				}
			}
		}

		input.put(0, 0, bufResult);
		return input;
	}

	public String getFileNamePostfix() {
		return "_cartoon"; 
	}
}
