/*
 * Draws a still image node and decodes a new image only after its source bytes, zoom, rotation,
 * bounds or fit mode change, since setters and setSource raise the dirty flag. render decodes
 * through DeviceBridge and reports the outcome to PipeEventRegistry. It then applies the calcFit
 * factors, zoom and version-dependent mapping, scales or rotates the result, and draws it centred
 * on the transform's translation.
 */
import java.io.IOException;

public final class ImageLayer extends Node {

	private final DeviceBridge      bridge;
	private TypedValue source = null;
	public final TypedValue getSource() { return source; }
	public Object image = null;
	public int zoomX, zoomY, rotation;

	/**
	 * Cleared only after a rebuild that had non-null data.
	 */
	private boolean dirty = false;
	/**
	 * Compared by reference with the source's current array. Swapping in a new array triggers a
	 * decode; editing the old array in place does not.
	 */
	private byte[] lastData = null;

	private int boundsWidth, boundsHeight;
	private int fitWidth, fitHeight;
	private int fitMode = 0;

	private ImageLayer(RenderContext ce) {
		super(ce);
		zoomX = 4096;
		zoomY = 4096;
		rotation = 0;
		dirty = false;
		bridge = ce.stats;
	}

	protected final void render(int ms, boolean flush, Matrix transform, Node parent) {
		if (!visible) return;

		if (source != null && source.reserved != null) {
			if (lastData != ((RawData)source.reserved).data) {
				dirty = true;
			}
		}

		// If the decode returns null or throws, the previous image is kept and event 30 is sent
		// instead of 29, so a bad update leaves the last picture in place.
		if ((image == null || dirty) && source != null && source.reserved != null) {
			byte[] data = ((RawData)source.reserved).data;
			lastData = data;
			int offset = 0;
			int length = data != null ? data.length : 0;
			if (data != null) {
				Object oldImage = image;
				image = null;
				try {
					image = bridge.createImage(data, 0, length);
					if (image != null) {
						PipeEventRegistry.getInstance().dispatch(
							(byte) 29,
							source);			
					} else {
						image = oldImage;
						PipeEventRegistry.getInstance().dispatch(
							(byte) 30,
							source);			
					}
				} catch (Exception e) {
					image = oldImage;
					PipeEventRegistry.getInstance().dispatch(
						(byte) 30,
						source);			
				}

				int w = bridge.getImageWidth(image);
				int h = bridge.getImageHeight(image);
				
				// is fit mode enabled?
				if (fitMode != 0) {
					// Fit factors are applied first and zoom multiplies on top. A factor of
					// exactly 4096 skips its multiply.
					if (calcFit()) {
						if (fitWidth != 4096)
							w = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(w), fitWidth));
						if (fitHeight != 4096)
							h = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(h), fitHeight));
					}
				}

				// scale by assigned amount
				if (zoomX != 4096)
					w = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(w), zoomX));
				if (zoomY != 4096)
					h = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(h), zoomY));

				if (context.stream.getPrevVersion() >= 173) {
					RawData vec = (RawData) source.reserved;
					if (vec.compressed) {
						int uiZoom = context.session.getClipSize();
						if (uiZoom != 4096) {
							w = context.session.mapX(FixedMath.toFixed(w));
							h = context.session.mapX(FixedMath.toFixed(h));
						}
					}
				}

				// Scaling is skipped when rotating because flipImage is given the target w and h
				// itself. It is also skipped when the size already matches.
				if ((w != bridge.getImageWidth(image) || h != bridge.getImageHeight(image))
						&& rotation == 0)
					image = bridge.scaleImage(image, w, h);

				// if required modify the image
				if (rotation != 0)
					image = bridge.flipImage(image, w, h, rotation);

				dirty = false;
			}
		}

		// invalid image - ignore
		int x = 0, y = 0;
		int w = 0, h = 0;

		if (image != null) {
			IntPair pt = transform.getTranslation();
			x = pt.width;
			y = pt.height;
			w = bridge.getImageWidth(image);
			h = bridge.getImageHeight(image);

			// center odd-sized images on whole pixels
			if (context.stream.getPrevVersion() >= 174) {
				// From content version 174 on, an odd width moves x down by 2048 and an odd height
				// moves y up by 2048, both before mapping.
				if (0 != (w & 1)) x -= 2048;
				if (0 != (h & 1)) y += 2048;
			}

			x = context.session.mapY(x);
			y = context.session.mapDelta(y);
		}

		// The mapped point is the image centre. For example, a 101-pixel-wide image at mapped x
		// 300 is drawn from 300 - 50 = 250.
		if (image != null)
			context.stats.drawImage(image, x - (w >> 1), y - (h >> 1));
	}

	public final void setSource(TypedValue vec) {
		source = vec;
		// Dropping the image forces a decode on the next render even when the new source holds the
		// same byte array.
		image = null;
		dirty = true;
	}

	public final void setZoom(IntPair zoom) {
		if (zoomX != zoom.width || zoomY != zoom.height) {
			zoomX = zoom.width;
			zoomY = zoom.height;
			dirty = true;
		}
	}

	public final void setRotation(int code) {
		if (rotation != code) {
			rotation = code;
			dirty = true;
		}
	}

	public final void setBounds(IntPair bounds) {
		if (boundsWidth != bounds.width || boundsHeight != bounds.height) {
			boundsWidth = bounds.width;
			boundsHeight = bounds.height;
			dirty = true;
		}
	}

	public final void setFitMode(int code) {
		fitMode = code;
		dirty = true;
	}

	public static ImageLayer read(ContentPipe engine) throws IOException {
		ImageLayer inst = new ImageLayer(engine.context);
		engine.readNodeProps(inst);
		inst.setSource(engine.readRef(13, 0));
		return inst;
	}

	public final void dispose() {
		super.dispose();
		image = null;
		ContentPipe.releaseRef(source);
	}

	// computes the fit factors; returns whether they are to be applied
	private boolean calcFit() {
		// Each mode compares the fixed-point image size with the bounds and divides bounds by
		// image size. Mode 1 shrinks uniformly only when the image is too large; mode 2 always
		// takes the smaller ratio, so it can enlarge; mode 3 stretches each axis; mode 4 fits the
		// width and shrinks the height only when too tall; mode 5 is the reverse. Any other mode,
		// non-positive bounds or no image return false with both factors at 4096.
		int fitOne = 4096;
		int fitX = fitOne;
		int fitY = fitOne;
		boolean flg = false;
		this.fitWidth = this.fitHeight = 1;
		if (boundsWidth > 0 && boundsHeight > 0 && image != null) {
			int imageWidth = bridge.getImageWidth(image);
			int imageHeight = bridge.getImageHeight(image);
			imageWidth = FixedMath.toFixed(imageWidth);
			imageHeight = FixedMath.toFixed(imageHeight);
			if (imageWidth != 0 && imageHeight != 0) {
				switch (fitMode) {
					case 1:
						if (imageWidth > boundsWidth || imageHeight > boundsHeight) {
							flg = true;
							int sx, sy; // no need to check the =0, at the top it is
							sx = FixedMath.divide(boundsWidth, imageWidth);
							sy = FixedMath.divide(boundsHeight, imageHeight);
							// Example: an image twice as wide as the bounds and exactly as tall
							// gives sx one half and sy one. Both factors become one half, which
							// keeps the aspect ratio.
							if (sy > sx) fitX = fitY = sx;
							else fitX = fitY = sy;
						}
						break;

					case 3:
						flg = true;
						fitX = FixedMath.divide(boundsWidth, imageWidth);
						fitY = FixedMath.divide(boundsHeight, imageHeight);
						break;

					case 4:
						flg = true;
						fitX = FixedMath.divide(boundsWidth, imageWidth);
						if (imageHeight > boundsHeight)
							fitY = FixedMath.divide(boundsHeight, imageHeight);
						break;

					case 5:
						flg = true;
						fitY = FixedMath.divide(boundsHeight, imageHeight);
						if (imageWidth > boundsWidth)
							fitX = FixedMath.divide(boundsWidth, imageWidth);
						break;

					case 2:
						flg = true;
						int sx, sy; // no need to check the =0, at the top it is
						sx = FixedMath.divide(boundsWidth, imageWidth);
						sy = FixedMath.divide(boundsHeight, imageHeight);
						// set sx & sy to the smallest
						if (imageWidth > boundsWidth || imageHeight > boundsHeight) {
							if (sx < sy) fitX = fitY = sx;
							else fitX = fitY = sy;
						} else {
							if (sy > sx) fitX = fitY = sx;
							else fitX = fitY = sy;
						}
						break;
				}
			}
		}

		this.fitWidth = fitX;
		this.fitHeight = fitY;
		return flg;
	}
}
