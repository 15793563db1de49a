/*
 * Drives a media playback node. Once the start time is reached, it starts the MediaPlayback held
 * in the source reference. On later renders it recomputes the display rectangle and passes it to
 * DeviceBridge whenever a property marked it dirty. applyFitMode builds that rectangle in
 * sprite.displayBounds from source size, fit factors, scale, offsets and translation, and calcFit
 * reads it back. With the device flag set and a blend mode active, the rectangle is also filled
 * with the background colour.
 */
import java.io.IOException;

public final class SpriteLayer extends Node {

	private TypedValue source;
	private boolean looping = false;
	public  MediaPlayback sprite = null;

	public int offsetX;
	public int offsetY;

	public int scaleX, scaleY;
	public int rotation;

	/**
	 * These hold the offsets after scaling and mapping. applyFitMode rebuilds them from offsetX
	 * and offsetY on each call, so repeated calls never compound the scale.
	 */
	private int cachedX = offsetX;
	private int cachedY = offsetY;
	private int boundsWidth = 0;
	private int boundsHeight = 0;

	private int fitScaleX;
	private int fitScaleY;
	private int fitMode = 0;
	
	private SpriteLayer(RenderContext c) {
		super(c);
		scaleX = 4096;
		scaleY = 4096;
		rotation = 0;
		sticky = true;
	}

	/**
	 * Hands any current playback to registerTask and releases the old source reference before
	 * storing the new one.
	 */
	public final void setSource(TypedValue obj) {
		dirty = true;
		if (sprite != null) {
			context.stats.registerTask(sprite);
			sprite = null;
		}
		if (source != null) ContentPipe.releaseRef(source);
		source = obj;
	}

	public final TypedValue getSource() { return source; }

	public final void startAt(int ms) {
		dirty = true;
		startTime = ms;
	}

	public final void render(int currentTime, boolean force, Matrix transform, Node parent) {
		DeviceBridge stats = context.stats;
		
		if (!this.visible) return;
		if (force) dirty = true;

		// A start time of -17 becomes the current time, so playback starts on this render. Once
		// started, startTime is set to -1, which blocks any further start.
		if (this.startTime == -17)
			this.startTime = currentTime;

		// A playback started before its source size was known has enabled set. The first render
		// after the size appears lays it out once and clears the flag.
		if (sprite != null && sprite.sourceSize != null) 
			if (sprite.enabled) {
				applyFitMode(transform);
				sprite.enabled = false;
			}

		boolean send = false;
		if (startTime != -1 && startTime <= currentTime) {
			if (sprite == null)
				sprite = (MediaPlayback)source.reserved;
			send = true;
		}
		
		// Starting passes the layout to startTask and registers the playback with setTask. An
		// already started playback that is dirty only updates its rectangle through invokeTask.
		if (sprite != null) {
			if (send) {
				Object token = context.session.getMediaState();
				applyFitMode(transform);
				stats.startTask(sprite, token, looping, sprite.displayBounds, rotation, cachedX, cachedY);
				if (sprite.sourceSize == null) {
					sprite.enabled = true;
				}
				stats.setTask(sprite);
				this.startTime = -1;
			} else if (dirty) {
				applyFitMode(transform);
				stats.invokeTask(sprite, 
					sprite.displayBounds[0], 
					sprite.displayBounds[1], 
					sprite.displayBounds[2], 
					sprite.displayBounds[3],
					rotation, cachedX, cachedY);
			}
		}

		if (sprite != null)
			sprite.ready = true;
		dirty = false;
		
		if (stats.isFlagSet()) {
			byte mode = context.session.getBlendMode();
			if (sprite != null && mode != 0) {
				stats.setColor(context.session.getBackgroundColor());
				stats.fillRect(
					sprite.displayBounds[0], 
					sprite.displayBounds[1], 
					sprite.displayBounds[2], 
					sprite.displayBounds[3]
				);
			}
		}
	}

	private void applyFitMode(Matrix transform) {
		// Without a source size there is nothing to lay out, and displayBounds keep their old
		// values.
		if (sprite.sourceSize == null) return;
		int w = sprite.sourceSize[0];
		int h = sprite.sourceSize[1];

		cachedX = offsetX;
		cachedY = offsetY;
		// The unscaled size must be in displayBounds before calcFit runs, because calcFit reads
		// the size from there.
		sprite.displayBounds[2] = w;
		sprite.displayBounds[3] = h;

		if (fitMode != 0) {
			if (calcFit()) {
				if (fitScaleX != 4096)
					w = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(w), fitScaleX));
				if (fitScaleY != 4096)
					h = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(h), fitScaleY));
			}
		}

		// Scale multiplies the offset as well as the size, so the offset keeps its proportion to
		// the sprite.
		if (scaleX != 4096) {
			w = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(w), scaleX));
			cachedX = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(cachedX), scaleX));
		}
		if (scaleY != 4096) {
			h = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(h), scaleY));
			cachedY = FixedMath.roundToInt(FixedMath.multiply(FixedMath.toFixed(cachedY), scaleY));
		}

		context.session.setScale(0);
		if (context.stream.getPrevVersion() >= 173) {
			w = context.session.mapX(FixedMath.toFixed(w));
			h = context.session.mapX(FixedMath.toFixed(h));
			cachedX = context.session.mapX(FixedMath.toFixed(cachedX));
			cachedY = context.session.mapX(FixedMath.toFixed(cachedY));
		}

		IntPair pt = transform.getTranslation();
		// center odd-sized sprites on whole pixels
		if (context.stream.getPrevVersion() >= 174) {
			if (0 != (w & 1)) pt.width -= 2048;
			if (0 != (h & 1)) pt.height += 2048;
		}

		int x = context.session.mapY(pt.width);
		int y = context.session.mapDelta(pt.height);

		
		sprite.displayBounds[0] = x;
		sprite.displayBounds[1] = y;
		sprite.displayBounds[2] = w;
		sprite.displayBounds[3] = h;

		// During the deferred layout triggered from render, enabled is still true, so the device
		// is told the frame changed.
		if (sprite.enabled) context.stats.markChanged();
	}


	public static SpriteLayer read(ContentPipe engine) throws IOException {
		SpriteLayer inst = new SpriteLayer(engine.context);
		engine.readNodeProps(inst);
		boolean l = engine.readBit();
		inst.setLooping(l);
		// The start time is read only after a set presence bit; otherwise startAt is never called.
		if (engine.readBit()) inst.startAt(engine.readBits(32));
		inst.setSource(engine.readRef(6, 65536));

		// Offset field width depends on the stream version: 12 bits from version 173 on, 8 bits
		// before. A version mismatch would misalign every later read.
		if (engine.getVersion() >= 173) {
			inst.offsetX = engine.readBits(12);
			inst.offsetY = engine.readBits(12);
		} else {
			inst.offsetX = engine.readBits(8);
			inst.offsetY = engine.readBits(8);
		}

		return inst;
	}

	/**
	 * Only a real change marks the node dirty, which makes the next render push a new rectangle
	 * through invokeTask.
	 */
	public final void setScale(IntPair vec) {
		if (scaleX != vec.width || scaleY != vec.height) {
			scaleX = vec.width;
			scaleY = vec.height;
			dirty = true;
		}
	}

	public final void setRotation(int code) {
		if (rotation != code) {
			rotation = code;
			dirty = true;
		}
	}

	private void setLooping(boolean val) {
		dirty = true;
		looping = val;
	}

	public final void setBounds(IntPair bounds) {
		if (boundsWidth != bounds.width || boundsHeight != bounds.height) {
			boundsWidth = bounds.width;
			boundsHeight = bounds.height;
			dirty = true;
		}
	}

	/**
	 * Always marks dirty, even when the mode is unchanged.
	 */
	public final void setFitMode(int code) {
		fitMode = code;
		dirty = true;
	}

	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		dirty = true;
	}

	public final void dispose() {
		super.dispose();
		context.stats.registerTask(sprite);
		ContentPipe.releaseRef(source);
	}

	// computes the fit factors; returns whether they are to be applied
	private boolean calcFit() {
		// Uses the same fit rules as ImageLayer.calcFit, but takes the size from displayBounds[2]
		// and [3], which applyFitMode has just set to the unscaled source size. A missing sprite,
		// non-positive bounds or mode 0 leave both factors at 4096 and return false.
		int fitOne = 4096;
		int fitX = fitOne;
		int fitY = fitOne;
		boolean flg = false;
		fitScaleX = fitScaleY = 1;
		if (boundsWidth > 0 && boundsHeight > 0 && sprite != null) {
			int spriteWidth = sprite.displayBounds[2];
			int spriteHeight = sprite.displayBounds[3];
			spriteWidth = FixedMath.toFixed(spriteWidth);
			spriteHeight = FixedMath.toFixed(spriteHeight);
			if (spriteWidth != 0 && spriteHeight != 0) {
				switch (fitMode) {
					case 1:
						if (spriteWidth > boundsWidth || spriteHeight > boundsHeight) {
							flg = true;
							int sx, sy; // no need to check the =0, at the top it is
							sx = FixedMath.divide(boundsWidth, spriteWidth);
							sy = FixedMath.divide(boundsHeight, spriteHeight);
							if (sy > sx) fitX = fitY = sx;
							else fitX = fitY = sy;
						}
						break;

					case 3:
						flg = true;
						fitX = FixedMath.divide(boundsWidth, spriteWidth);
						fitY = FixedMath.divide(boundsHeight, spriteHeight);
						break;

					case 4:
						flg = true;
						fitX = FixedMath.divide(boundsWidth, spriteWidth);
						if (spriteHeight > boundsHeight)
							fitY = FixedMath.divide(boundsHeight, spriteHeight);
						break;

					case 5:
						flg = true;
						fitY = FixedMath.divide(boundsHeight, spriteHeight);
						if (spriteWidth > boundsWidth)
							fitX = FixedMath.divide(boundsWidth, spriteWidth);
						break;

					case 2:
						flg = true;
						int sx, sy; // no need to check the =0, at the top it is
						sx = FixedMath.divide(boundsWidth, spriteWidth);
						sy = FixedMath.divide(boundsHeight, spriteHeight);
						// set sx & sy to the smallest
						if (spriteWidth > boundsWidth || spriteHeight > boundsHeight) {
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

		this.fitScaleX = fitX;
		this.fitScaleY = fitY;
		return flg;
	}
}
