/*
 * Applies a lens effect inside a rounded region around the lens centre: an optional box blur or
 * sharpening, a red/green colour shift, and a blend with a normalised edge-strength map. The
 * constructor restores the settings from a Bundle, onSaveInstance stores them under the same keys,
 * and onOptionsClick edits them live through three seek bars. The reset methods allocate the byte
 * buffers that getEffectImage copies frames into. getGradients writes buffGradients, which
 * getEffectImage then reads, so the reset for the frame size being processed must have run last.
 */
package hftl.FaceLenses.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import hftl.FaceLenses.R;

import java.util.Random;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class EffectHorror extends Effect {
	// user settings
	private int   horrorMode              = 0    ; // only saved and restored, not used by the effect
	/**
	 * Seek bar maximum for blur; position p maps to p*2/44 - 1, so 0 gives -1, 22 gives 0 and 44
	 * gives 1.
	 */
	private static final int MAX_BLURVAL  = 44   ;
	/**
	 * Above 0.1 the region is box blurred, below -0.1 it is sharpened, and in between the pixels
	 * keep their values.
	 */
	private        double horrorBlurVal   = 0.  ; // from -1 to 1
	/**
	 * Seek bar maximum for the gradient blend; 0..200 maps to -1..1 in steps of 0.01.
	 */
	private static final int MAX_GRADVAL  = 200  ;
	/**
	 * Above 0.1 the edge map is inverted so edges turn dark; otherwise its absolute value weights
	 * the plain map, so edges turn bright.
	 */
	private        double horrorGradient  = 0.5 ; // from -1 to 1
	private static final int MAX_DIRECT_COLOUR = 100;
	/**
	 * 50 is neutral; the shift is (value/100 - 0.5)*200, so 0 gives -100 (more red, less green)
	 * and 100 gives +100 (less red, more green).
	 */
	private        int horrorColour       = 50  ; // from 0 to 100, chooses the end-colour

	// output
	private byte[]  bufPreview2            = null;
	/**
	 * Receives the blurred copy of a full frame in getEffectImage, as bufPreview2 does for preview
	 * frames; when blur is off it holds an unchanged copy.
	 */
	private byte[]  bufFull2               = null;

	// data structures for low-level implementation
	private byte[]  buffGradients          = null;

	// constructor
	public EffectHorror(Context contextFromActivity, Bundle savedInstanceState) {
		// The parent constructor runs first, so the Bundle values below override the field
		// defaults only when a Bundle is given.
		super(contextFromActivity, savedInstanceState);

		if (savedInstanceState != null) {
			// Keys are prefixed with the class's simple name so they stay apart from other
			// effects' keys in the same Bundle; a missing mode key falls back to a random value
			// from 0 to 5.
			horrorMode      =               savedInstanceState.getInt(   getClass().getSimpleName() + ".horrorMode"     , new Random().nextInt(6));
			horrorColour    =               savedInstanceState.getInt(   getClass().getSimpleName() + ".horrorColour"    , 50);
			horrorBlurVal   =               savedInstanceState.getDouble(getClass().getSimpleName() + ".horrorBlurVal"   , 0.0);
			horrorGradient  =               savedInstanceState.getDouble(getClass().getSimpleName() + ".horrorGradient"  ,   0.5);
		}
	}

	// parent methods
	@Override
	public String getName() {
		return context.getString(R.string.mode_1);
	}
	@Override
	public String getTitle() {
		return context.getString(R.string.info_title_horror);
	}
	@Override
	public String getDescription() {
		return context.getString(R.string.info_msg_horror);
	}

	@Override
	public String getFileNamePostfix() {
		// Encodes the settings as integers: blur 0.5, colour 50 and gradient 0.5 give
		// "_b44_c50_g200", because 22+0.5*44 = 44 and 100+0.5*200 = 200.
		return "" +
				"_b" + (int)(22 + horrorBlurVal*44) +
				"_c" +          horrorColour        +
				"_g" +  (int)  (100 + horrorGradient*200);
	}

	@Override
	public void onSaveInstance(Bundle outState) {
		// Keys must match the ones read in the constructor, or restored settings fall back to
		// defaults.
		outState.putInt(   getClass().getSimpleName() + ".horrorMode"  ,      horrorMode);
		outState.putInt(   getClass().getSimpleName() + ".horrorColour",      horrorColour);
		outState.putDouble(getClass().getSimpleName() + ".horrorBlurVal",      horrorBlurVal);
		outState.putDouble(getClass().getSimpleName() + ".horrorGradient",     horrorGradient);
	}

	@Override
	public void onOptionsClick() {
		// The three arrays run in parallel: index 0 is colour, 1 is blur and 2 is gradient.
		final int maxValues[] = {MAX_DIRECT_COLOUR, MAX_BLURVAL, MAX_GRADVAL};
		// Maps the stored -1..1 values to slider positions: blur 0.5 gives 1.5*0.5*44 = 33, and
		// gradient 0.5 gives 150.
		final int values[] = {horrorColour, (int)((horrorBlurVal + 1) * 0.5 * MAX_BLURVAL), (int)((horrorGradient + 1) * 0.5 * MAX_GRADVAL)};
		final int titles[] = {R.string.horror_colour_dialog_title, R.string.horror_blur_dialog_title, R.string.horror_gradient_dialog_title};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.horror_dialog_title);

		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);

		final TextView textColour = new TextView(context);
		final TextView textBlur   = new TextView(context);
		final TextView textGradient = new TextView(context);
		// The labels also tell the loop and the listeners which setting a seek bar controls; they
		// are compared by identity, not by text.
		final TextView labels[] = {textColour,textBlur,textGradient};

		/* make seekBars */
		for (int index = 0; index < 3; index++) {
			final TextView label = labels[index];
			final String title = context.getString(titles[index]);

			if (label == textColour) {
				label.setText(String.format(title + ": %d", values[index]));

			} else if (label == textBlur) {
				// Writes the field back, truncated toward zero to two decimals, so opening the
				// dialog can nudge it onto the slider grid: blur 0.3 gives position int(28.6) =
				// 28, then 28*2/44 - 1 = 0.2727, stored as 0.27.
				horrorBlurVal = (int)(((double)values[index] * 2 / (double)MAX_BLURVAL - 1) * 100) / 100.0;
				label.setText(String.format(title + ": %.2f", horrorBlurVal));

			} else if (label == textGradient) {
				// Same re-quantisation as for blur, over the 0..200 gradient range.
				horrorGradient = (int)(((double)values[index] * 2 / (double)MAX_GRADVAL - 1) * 100) / 100.0;
				label.setText(String.format(title + ": %.2f", horrorGradient));
			}

			label.setPadding(10, 5, 10, 5);

			/* create seekBar */
			final SeekBar seekBar = new SeekBar(context);
			seekBar.setMax(maxValues[index]);
			seekBar.setPadding(10, 5, 10, 5);
			seekBar.setKeyProgressIncrement(1);
			// The progress is set before the listener is attached, so this initial position does
			// not fire onProgressChanged.
			seekBar.setProgress(values[index]);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Fields change while the thumb moves, so later frames use the new values at
					// once; the dialog has no cancel that would restore them.
					if (label == textColour) {
						horrorColour = progress;
						label.setText(String.format(title + ": %d", progress));
						seekBar.setProgress(progress);

					} else if (label == textBlur) {
						horrorBlurVal = (int)(((double)progress * 2 / (double)MAX_BLURVAL - 1) * 100) / 100.0;
						label.setText(String.format(title + ": %.2f", horrorBlurVal));

					} else if (label == textGradient) {
						horrorGradient = (int)(((double)progress * 2 / (double)MAX_GRADVAL - 1) * 100) / 100.0;
						label.setText(String.format(title + ": %.2f", horrorGradient));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			linear.addView(label);
			linear.addView(seekBar);
		}

		builder.setView(linear);
		// OK only closes the dialog; the settings were already applied by the listeners.
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel());
		AlertDialog dialog = builder.create();
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.shape);
		Window window = dialog.getWindow();
		// Gravity is changed on the window's attributes before show(), placing the dialog at the
		// bottom of the screen.
		window.getAttributes().gravity = Gravity.BOTTOM;
		dialog.show();
	}

	@Override
	protected void resetPreviewFrame(Mat mat) {
		// buffGradients is indexed per pixel (y*width + x), one byte each, while the other buffer
		// holds every channel of the frame.
		bufPreview2       = new byte[sizePreview * channelsPreview];
		buffGradients     = new byte[sizePreview * channelsPreview];
	}
	@Override
	protected void resetFullFrame(Mat mat) {
		bufFull2          = new byte[sizeFull * channelsFull];
		// Replaces the preview-sized gradient buffer, so the next getGradients call works on
		// full-frame indices.
		buffGradients     = new byte[sizeFull * channelsFull];
	}

	/***** INNER METHODS *****/

	/* computes a 5x5 gradient magnitude over the first three channels into buffGradients, returns the clamped maximum */
	private int getGradients(
			int width, int channels,
			byte[] src,
			boolean preview
	) {
		int startX, startY, endX, endY;

		// Bounds of the rectangle to process, inclusive on both ends.
		if (preview) {
			startX = startXPreview;
			endX   = endXPreview;
			startY = startYPreview;
			endY   = endYPreview;
		} else {
			startX = startXFull;
			endX   = endXFull;
			startY = startYFull;
			endY   = endYFull;
		} // if - else

		// Offsets in src step by width*channels per row, so rows are taken as packed without
		// padding.
		int rowStride = width * channels;
		int idx, grad_idx, srcRow, gradRow;
		int idx_n, idx_s, idx_w, idx_e, idx_nw, idx_ne, idx_sw, idx_se;
		int idx_nnw, idx_nne, idx_ssw, idx_sse, idx_wwn, idx_wws, idx_een, idx_ees;
		int gx, gy, c;
		int max_gradient = 0, gradient;
		byte[] dst = buffGradients;

		startX += 2; startY += 2; // skip a two pixel border, the kernel reaches that far
		endX   -= 2; endY   -= 2;

		// srcRow is a byte offset into src; gradRow is a pixel offset into buffGradients.
		srcRow  = startY * rowStride;
		gradRow = startY * width;
		for (int y = startY; y<=endY; y++) {
			idx = startX * channels + srcRow;
			grad_idx = gradRow + startX;

			for (int x = startX; x<=endX; x++) {
				// gx takes the column left of the pixel minus the column right of it over rows
				// y-2..y+2, weighted 1,4,6,4,1; gy takes the row above minus the row below over
				// columns x-2..x+2, weighted the same way. The +8 and >>3 divide the result by 8
				// with rounding.
				idx_n   = idx - rowStride;
				idx_s   = idx + rowStride;
				idx_e   = idx + channels;
				idx_w   = idx - channels;
				idx_ne  = idx_e - rowStride;
				idx_nw  = idx_w - rowStride;
				idx_se  = idx_e + rowStride;
				idx_sw  = idx_w + rowStride;
				idx_nne = idx_ne - rowStride;
				idx_nnw = idx_nw - rowStride;
				idx_sse = idx_se + rowStride;
				idx_ssw = idx_sw + rowStride;
				idx_wwn = idx_w - channels - rowStride;
				idx_wws = idx_w - channels + rowStride;
				idx_een = idx_e + channels - rowStride;
				idx_ees = idx_e + channels + rowStride;

				// & 0xFF to account for signedness
				gx = (((src[idx_w] & 0xFF) - (src[idx_e] & 0xFF)) * 6
						+ ((src[idx_nw] & 0xFF) - (src[idx_ne] & 0xFF) + (src[idx_sw] & 0xFF) - (src[idx_se] & 0xFF)) * 4
						+ ((src[idx_nnw] & 0xFF) - (src[idx_nne] & 0xFF) + (src[idx_ssw] & 0xFF) - (src[idx_sse] & 0xFF)) + 8) >> 3;
				gy = (((src[idx_n] & 0xFF) - (src[idx_s] & 0xFF)) * 6
						+ ((src[idx_nw] & 0xFF) - (src[idx_sw] & 0xFF) + (src[idx_ne] & 0xFF) - (src[idx_se] & 0xFF)) * 4
						+ ((src[idx_wwn] & 0xFF) - (src[idx_wws] & 0xFF) + (src[idx_een] & 0xFF) - (src[idx_ees] & 0xFF)) + 8) >> 3;
				// Worked case: a step from 0 on the left to 255 on the right gives gx = (-255*16 +
				// 8)>>3 = -509 and gy = 0, so each channel adds 259081 to c.
				c = gx * gx + gy * gy;

				gx = (((src[idx_w + 1] & 0xFF) - (src[idx_e + 1] & 0xFF)) * 6
						+ ((src[idx_nw + 1] & 0xFF) - (src[idx_ne + 1] & 0xFF) + (src[idx_sw + 1] & 0xFF) - (src[idx_se + 1] & 0xFF)) * 4
						+ ((src[idx_nnw + 1] & 0xFF) - (src[idx_nne + 1] & 0xFF) + (src[idx_ssw + 1] & 0xFF) - (src[idx_sse + 1] & 0xFF)) + 8) >> 3;
				gy = (((src[idx_n + 1] & 0xFF) - (src[idx_s + 1] & 0xFF)) * 6
						+ ((src[idx_nw + 1] & 0xFF) - (src[idx_sw + 1] & 0xFF) + (src[idx_ne + 1] & 0xFF) - (src[idx_se + 1] & 0xFF)) * 4
						+ ((src[idx_wwn + 1] & 0xFF) - (src[idx_wws + 1] & 0xFF) + (src[idx_een + 1] & 0xFF) - (src[idx_ees + 1] & 0xFF)) + 8) >> 3;
				c += gx * gx + gy * gy;

				gx = (((src[idx_w + 2] & 0xFF) - (src[idx_e + 2] & 0xFF)) * 6
						+ ((src[idx_nw + 2] & 0xFF) - (src[idx_ne + 2] & 0xFF) + (src[idx_sw + 2] & 0xFF) - (src[idx_se + 2] & 0xFF)) * 4
						+ ((src[idx_nnw + 2] & 0xFF) - (src[idx_nne + 2] & 0xFF) + (src[idx_ssw + 2] & 0xFF) - (src[idx_sse + 2] & 0xFF)) + 8) >> 3;
				gy = (((src[idx_n + 2] & 0xFF) - (src[idx_s + 2] & 0xFF)) * 6
						+ ((src[idx_nw + 2] & 0xFF) - (src[idx_sw + 2] & 0xFF) + (src[idx_ne + 2] & 0xFF) - (src[idx_se + 2] & 0xFF)) * 4
						+ ((src[idx_wwn + 2] & 0xFF) - (src[idx_wws + 2] & 0xFF) + (src[idx_een + 2] & 0xFF) - (src[idx_ees + 2] & 0xFF)) + 8) >> 3;
				c += gx * gx + gy * gy;

				// For that step, three equal channels give c = 777243 and a gradient of 881, which
				// is stored clamped as 255. Only the first three channels count, so a fourth is
				// ignored.
				gradient = (int)Math.sqrt(c);
				dst[grad_idx] = (byte)Math.min(255, gradient);

				// The maximum is tracked before clamping, but the return value is clamped, so
				// callers divide by at most 255.
				if (max_gradient < gradient) max_gradient = gradient;

				grad_idx++;
				idx+=channels;
			} // for x

			srcRow += rowStride;
			gradRow += width;
		} // for y

		return Math.min(255, max_gradient);
	}

	@Override
	protected Mat getEffectImage(
			Mat mat,
			boolean preview, boolean lensMoving, boolean faceCheck,
			boolean isPortrait, int rotated
	) {
		// Settings close to neutral return the frame untouched: blur and gradient strictly within
		// ±0.1, and colour from 46 to 54.
		if (horrorBlurVal > -0.1 && horrorBlurVal < 0.1 && horrorGradient > -0.1 && horrorGradient < 0.1 && horrorColour > 45 && horrorColour < 55) return mat; // no changes
		// images, buffers, dimensions of the frame that is processed
		int widthPreview, stridePreview, channelsPreview, startXPreview, startYPreview, endXPreview, endYPreview;
		int lensXPreview, lensYPreview, ellipseRadiusXPreview, ellipseRadiusYPreview;
		double scaleFactor;

		byte[] bufPreview, bufPreview2;
		if (preview) {
			widthPreview          = this.widthPreview         ;
			stridePreview         = this.stridePreview        ;
			channelsPreview       = this.channelsPreview      ;
			startXPreview         = this.startXPreview        ;
			startYPreview         = this.startYPreview        ;
			endXPreview           = this.endXPreview          ;
			endYPreview           = this.endYPreview          ;
			lensXPreview          = this.lensXPreview         ;
			lensYPreview          = this.lensYPreview         ;
			ellipseRadiusXPreview = this.ellipseRadiusXPreview;
			ellipseRadiusYPreview = this.ellipseRadiusYPreview;
			bufPreview            = this.bufPreview           ;
			bufPreview2           = this.bufPreview2          ;
			scaleFactor           = 1.;
		} else {
			widthPreview          = widthFull          ;
			stridePreview         = strideFull         ;
			channelsPreview       = channelsFull       ;
			startXPreview         = startXFull         ;
			startYPreview         = startYFull         ;
			endXPreview           = endXFull           ;
			endYPreview           = endYFull           ;
			lensXPreview          = lensXFull          ;
			lensYPreview          = lensYFull          ;
			ellipseRadiusXPreview = ellipseRadiusXFull ;
			ellipseRadiusYPreview = ellipseRadiusYFull ;
			bufPreview            = bufFull            ;
			bufPreview2           = bufFull2           ;
			// Scales blur kernels by the width ratio; a preview 640 wide and a full frame 1920
			// wide give 3.
			scaleFactor           = widthFull / (double)this.widthPreview;
		} // if - else

		// With these norms centerDistance2 works out to |dx/rx|³ + |dy/ry|³, a rounded ellipse; dx
		// = rx/2 with dy = 0 gives 0.125.
		double radiusX3       = ellipseRadiusXPreview * (ellipseRadiusXPreview * ellipseRadiusXPreview);
		double radiusY3       = ellipseRadiusYPreview * ellipseRadiusYPreview * ellipseRadiusYPreview;
		double distanceX2Norm = 1.0 / (radiusX3 * 0.5); // faster lookup
		// The clone means bufPreview2 holds an unchanged copy when neither blur branch runs.
		Mat matTemp = mat.clone();
		double distanceY2Norm = 1.0 / (radiusY3 * 0.5);

		double blurSize;
		if (horrorBlurVal > 0.1) {
			// Blur 0.5 gives int(22*0.5) = 11, times the scale factor; sharpening always blurs
			// with 11 times the scale factor.
			blurSize = (int)((int)(22 * horrorBlurVal) * scaleFactor);
			Imgproc.blur(mat, matTemp, new Size(blurSize, blurSize));
		} else if (horrorBlurVal < -0.1) {
			blurSize = (int)(11 * scaleFactor);
			Imgproc.blur(mat, matTemp, new Size(blurSize, blurSize));
		}
		// Copies the pixel bytes out; the buffer must hold the Mat's full data, which the reset
		// methods size.
		mat.get(0, 0, bufPreview);
		matTemp.get(0, 0, bufPreview2);

		// Edges are taken from the original frame, before the loop below changes bufPreview.
		int maxGradient = getGradients(widthPreview, channelsPreview, bufPreview, preview);

		int xIndex, yIndex, index0, index, temp;
		int r, g, b, maxCol;
		double distX, distY, distFactor, edgeFactor, centerDistance2, squared, colourShift, gradStrength, keepFactor;

		// yIndex steps through bytes by stride; index steps through pixels by width, matching
		// buffGradients.
		yIndex = startYPreview * stridePreview;
		index  = startYPreview * widthPreview;
		for (int y = startYPreview; y<=endYPreview; y++, yIndex += stridePreview, index += widthPreview) {
			distY = y - lensYPreview;
			// The vertical part of the distance is computed once per row and added for each pixel.
			distFactor = distY * distY * Math.abs(distY) * 0.5 * distanceY2Norm;
			index0 = startXPreview * channelsPreview + yIndex;
			xIndex = index + startXPreview;
			for (int i = startXPreview; i<=endXPreview; i++) {
				distX = i - lensXPreview;
				centerDistance2 = distX * distX * Math.abs(distX) * 0.5 * distanceX2Norm + distFactor;
				// Only pixels inside the rounded ellipse are changed; the outline below still
				// covers the whole rectangle.
				if (centerDistance2 < 1) {
					// full strength in the inner half, fading out towards the ellipse border
					if (centerDistance2 < 0.5) edgeFactor = 1.;
					else edgeFactor = (Math.cos((centerDistance2-0.5) * Math.PI * 2) + 1) * 0.5;
					// edgeFactor falls from 1 at distance 0.5, through 0.5 at 0.75, to 0 at 1.
					// squared, the distance squared, drives the gradient blend further down.
					squared = centerDistance2 * centerDistance2;

					/* blur or sharpen original image */
					if (horrorBlurVal > 0.1) {
						// Blurred pixels replace the originals outright; edgeFactor does not fade
						// this step.
						bufPreview[index0   ] = bufPreview2[index0   ];
						bufPreview[index0 +1] = bufPreview2[index0 +1];
						bufPreview[index0 +2] = bufPreview2[index0 +2];
					} else if (horrorBlurVal < -0.1) {
						r = bufPreview [index0  ] & 0xFF; // & 0xFF to account for signedness
						g = bufPreview [index0+1] & 0xFF;
						b = bufPreview [index0+2] & 0xFF;

						// With a negative value this adds 4*e*|v| times the difference from the
						// blurred pixel: v = -0.5, e = 1, r = 120 and blurred 100 give 120 + 2*20
						// = 160.
						temp = (int)(r - 4.0 * edgeFactor * horrorBlurVal * (r - (bufPreview2[index0  ] & 0xFF)));
						if (temp <= 0) bufPreview[index0 + 0] = 0;
						else if (temp >= 255) bufPreview[index0 + 0] = (byte)255;
						else bufPreview[index0 + 0] = (byte)temp;
						temp = (int)(g - 4.0 * edgeFactor * horrorBlurVal * (g - (bufPreview2[index0+1] & 0xFF)));
						if (temp <= 0) bufPreview[index0 + 1] = 0;
						else if (temp >= 255) bufPreview[index0 + 1] = (byte)255;
						else bufPreview[index0 + 1] = (byte)temp;
						temp = (int)(b - 4.0 * edgeFactor * horrorBlurVal * (b - (bufPreview2[index0+2] & 0xFF)));
						if (temp <= 0) bufPreview[index0 + 2] = 0;
						else if (temp >= 255) bufPreview[index0 + 2] = (byte)255;
						else bufPreview[index0 + 2] = (byte)temp;
					} // if  - else

					// The values are read again because the blur or sharpen step may have changed
					// them.
					r = bufPreview[index0  ] & 0xFF;
					g = bufPreview[index0+1] & 0xFF;
					b = bufPreview[index0+2] & 0xFF;

					/* colourise original image with end colour */
					if (r >= 245 && g >= 245 && b >= 250) {} // ignore nearly white pixels
					else {
						/* strength depends on the colour saturation */
						maxCol = Math.max(Math.max(Math.abs(r - g), Math.abs(r - b)), Math.abs(b - g));
						if (maxCol > 10) { // saturated pixels get the full shift
							// Colour 75 gives 0.25*200 = 50; a grey pixel with maxCol 0 gets
							// 0.25*100 = 25 instead.
							colourShift = (horrorColour/(double)MAX_DIRECT_COLOUR - 0.5) * 200;
						} else { // nearly grey pixels get a weaker shift
							colourShift = (horrorColour/(double)MAX_DIRECT_COLOUR - 0.5) * (maxCol * 10 + 100);
						} // if - else

						// Red and green move in opposite directions, while blue always drops by
						// the size of the shift.
						r = (int)(r - edgeFactor * colourShift);
						g = (int)(g + edgeFactor * colourShift);
						b = (int)(b - edgeFactor * Math.abs(colourShift));

						/* write back colourised values */
						if (r <= 0) bufPreview[index0 + 0] = 0;
						else if (r >= 255) bufPreview[index0 + 0] = (byte)255;
						else bufPreview[index0 + 0] = (byte)r;
						if (g <= 0) bufPreview[index0 + 1] = 0;
						else if (g >= 255) bufPreview[index0 + 1] = (byte)255;
						else bufPreview[index0 + 1] = (byte)g;
						if (b <= 0) bufPreview[index0 + 2] = 0;
						else if (b >= 255) bufPreview[index0 + 2] = (byte)255;
						else bufPreview[index0 + 2] = (byte)b;
					} // if - else

					/* write gradient onto image */
					temp = (buffGradients[xIndex] & 0xFF) * 255 / Math.max(1, maxGradient);
					// temp is the pixel's edge value stretched so the frame maximum maps to 255;
					// Math.max keeps a flat frame from dividing by zero.
					r = bufPreview[index0 + 0] & 0xFF;
					g = bufPreview[index0 + 1] & 0xFF;
					b = bufPreview[index0 + 2] & 0xFF;
					// Above 0.1 the edge map is inverted; otherwise the strength becomes its
					// absolute value and the map is used as it is.
					gradStrength = horrorGradient;
					if (gradStrength > 0.1) temp = 255-temp;
					else gradStrength = Math.abs(gradStrength);
					// The pixel and edge weights add up to 1, so the blends below stay within
					// 0..255 without clamping.
					keepFactor = 1 - gradStrength;

					// Inside, a fixed mix applies; beyond it, squared takes over and reaches the
					// pure pixel at the rim. The two meet where squared equals keepFactor:
					// strength 0.5 gives a half-and-half mix up to a distance of about 0.707, and
					// at 0.9 the pixel weighs 0.81.
					if (squared <= keepFactor) {
						bufPreview[index0 + 0] = (byte)(int)Math.floor(r*keepFactor + gradStrength*temp);
						bufPreview[index0 + 1] = (byte)(int)Math.floor(g*keepFactor + gradStrength*temp);
						bufPreview[index0 + 2] = (byte)(int)Math.floor(b*keepFactor + gradStrength*temp);
					} else {
						bufPreview[index0 + 0] = (byte)(int)Math.floor(r*squared + (1-squared)*temp);
						bufPreview[index0 + 1] = (byte)(int)Math.floor(g*squared + (1-squared)*temp);
						bufPreview[index0 + 2] = (byte)(int)Math.floor(b*squared + (1-squared)*temp);
					} // if - else

				} // if

				// Outlines the processed region by inverting its border pixels, only in the
				// preview while face detection is off and the lens is not being moved.
				if (!faceCheck && ((
						(i==startXPreview && y >= startYPreview && y <= endYPreview) ||
						(i==endXPreview   && y >= startYPreview && y <= endYPreview) ||
						(y==startYPreview && i >= startXPreview && i <= endXPreview) ||
						(y==endYPreview   && i >= startXPreview && i <= endXPreview)))) {

					if (preview && !lensMoving) {
						// XOR with 255 gives 255 minus the value, so 200 becomes 55.
						r = (255^(bufPreview[index0 + 0] & 0xFF));
						bufPreview[index0 + 0] = (byte)r;
						g = (255^(bufPreview[index0 + 1] & 0xFF));
						bufPreview[index0 + 1] = (byte)g;
						b = (255^(bufPreview[index0 + 2] & 0xFF));
						bufPreview[index0 + 2] = (byte)b;
					} // if
				} // if

				// Moves one pixel on in both the byte index and the pixel index.
				index0 += channelsPreview;
				xIndex++;
			} // for i
		} // for y

		// Frees the clone's native memory; the result now lives in bufPreview.
		matTemp.release();
		// Writes the changed bytes back into the caller's Mat, which is returned in place.
		mat.put(0, 0, bufPreview);

		return mat;
	} // Mat getEffectImage(Mat)
}
