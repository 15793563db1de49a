/*
 * Lays out and draws a block of multi-line text as a renderable, persistent scene node. The
 * setters record text, font, colour, alignment, box size and wrap mode, and set the dirty,
 * layoutDirty and directionsDirty flags that `render` reads. When the layout is stale, `render`
 * rebuilds the line list, then draws the lines that fall inside the box with clipping. It then
 * reports top/bottom/left/right scroll-indicator keys for the owner through PipeEventRegistry.
 * `read` builds an instance from a ContentPipe bit stream, `toBytes`/`fromBytes` snapshot
 * visibility, colour and text, and `applyStyleFlags`/`encodeStyleFlags` map font, alignment and
 * wrap to and from one packed int.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextItem extends Node {
	private DeviceBridge bridge = null;
	/**
	 * Set by every setter that changes how text breaks or is placed; `render` rebuilds `lines` and
	 * `contentWidth` only while this is true.
	 */
	private boolean layoutDirty = true;
	private String text = "";
	private int textColor = 0x000000;
	private Matrix style = Matrix.identity();
	private int offsetX = 0;
	private int offsetY = 0;
	private boolean wordWrap = false;
	private boolean charWrap = false;
	private boolean wrapLocked = false;
	/**
	 * Box size in pixels resolved during layout; -1 means no box was given, and `render` then uses
	 * the text's own width or height.
	 */
	public int boxWidth;
	public int boxHeight;
	/**
	 * Raw box width; 0xFFFFF000 (-4096) marks "not set", and any value at or below it collapses to
	 * that marker.
	 */
	private int boxWidthSpec = 0xFFFFF000;
	private int boxHeightSpec = 0xFFFFF000;
	/**
	 * Widest laid-out line in pixels, used for horizontal scrolling and for the direction
	 * indicators.
	 */
	private int contentWidth = 0;
	/**
	 * Horizontal mode as used by `render`: 2 puts the box's left edge at the anchor, 1 puts its
	 * right edge there, and any other value centres it.
	 */
	private int horizontalAlign = 2;
	/**
	 * Vertical mode: 0 puts the box's top at the anchor, 2 or 3 put its bottom there, and any
	 * other value centres it.
	 */
	private int verticalAlign = 0;
	private Object font = null;
	/**
	 * One String per laid-out line, in drawing order.
	 */
	private Vector lines = new Vector(2);
	private PipeEventRegistry stringMatcher = null;
	/**
	 * Last indicator key reported for each edge; a new key is reported only when it differs from
	 * this one or an update is forced.
	 */
	private String topDirectionText = "";
	private String bottomDirectionText = "";
	private String leftDirectionText = "";
	private String rightDirectionText = "";
	private boolean forceDirectionUpdate = false;
	private Vector wrappedTexts = new Vector();
	private boolean hasWrappedTexts = false;

	public TextItem(RenderContext gdi)
	{
		super(gdi);
		super.persistent = true;
		super.renderable = true;

		stringMatcher = PipeEventRegistry.getInstance();
		bridge = gdi.stats;
	}

	public final void setFont(int face, int style, int size)
	{
		font = bridge.createFont(face, style, size);
		super.dirty = true;
		layoutDirty = true;
		super.directionsDirty = true;
	}

	private int getFaceCode()
	{
		return bridge.getFontFace(font);
	}

	private int getStyleCode()
	{
		return bridge.getFontStyle(font);
	}

	private int getSizeCode()
	{
		return bridge.getFontSize(font);
	}

	protected final void render(int mode, boolean parentDirty, Matrix parentStyle, Node parent)
	{
		if (!super.visible) {
			return;
		}

		// When pending wrapped texts are flagged, they force a full relayout and redraw this
		// frame.
		if (hasWrappedTexts) {
			hasWrappedTexts = false;

			layoutDirty = true;
			super.dirty = true;

			if (!hasWrappedTexts) {
				wrappedTexts.removeAllElements();
			}
		}

		if (parentDirty)	super.dirty = true;
		if(super.dirty)
		{
			Matrix.copy(style, parentStyle);
		}

		if (layoutDirty)
		{
			offsetY = 0;
			offsetX = 0;

			lines.removeAllElements();

			// The box spec is mapped to pixels only when set; otherwise -1 signals automatic
			// sizing below.
			if (0xFFFFF000 != boxWidthSpec) {
				boxWidth = context.session.mapX(boxWidthSpec);
			} else {
				boxWidth = -1;
			}

			if (0xFFFFF000 != boxHeightSpec) {
				boxHeight = context.session.mapX(boxHeightSpec);
			} else {
				boxHeight = -1;
			}

			// Without word wrap, lines come only from explicit '\n' breaks; e.g. "ab\ncd\n" yields
			// "ab" and "cd", and no empty trailing line, because a final break leaves nothing
			// after it.
			if (!wordWrap) {

				final int size = text.length();
				int maxw = 0;
				int index = 0;
				int iBegin = 0;
				for(; index < size; index++)
				{
					if ('\n' == text.charAt(index))
					{
						int txtw = bridge.getStringWidth(font, text.substring(iBegin, index));

						lines.addElement(text.substring(iBegin, index));
						if (txtw > maxw) {
							maxw = txtw;
						}

						iBegin = index + 1;
					}
				}

				// Text after the last newline forms the final line; empty text yields no lines and
				// a content width of 0.
				if (iBegin < size)
				{
					int txtw = bridge.getStringWidth(font, text.substring(iBegin, size));

					lines.addElement(text.substring(iBegin, size));
					if (txtw > maxw) {
						maxw = txtw;
					}
				}

				contentWidth = maxw;

				// With no width spec, the box is exactly as wide as the widest line, so nothing is
				// clipped horizontally.
				if (-1 == boxWidth) {
					boxWidth = contentWidth;
				}
			}
			else
			{
				int index = 0;
				final int size = text.length();
				// lines are only rebuilt while the node is dirty
				if (super.dirty)
				{
					lines.removeAllElements();
					while (index < size)
					{
						// Greedy fill: index2 probes ahead one token, or one char in charWrap
						// mode, and index keeps the end of the longest prefix that fits. E.g.
						// boxWidth 50 with 10 px per char and text "ab cd ef": "ab" (20) and "ab
						// cd" (50) fit, while "ab cd ef" (80) does not. The first line becomes "ab
						// cd" after its trailing space is dropped, and the second becomes "ef".
						int index2 = index;
						final int lineStart = index;
						while (true)
						{
							if (charWrap) {
								index2++;
							} else {
								// A word runs until any char at or below ' ', so spaces, newlines
								// and other control chars all end it.
								while ((index2 < size) && (text.charAt(index2) > ' ')) {
									index2++;
								}
							}
							int txtw = bridge.getStringWidth(font, text.substring(lineStart, index2));

							// The first probe of a line is always accepted even when too wide, so
							// every line consumes at least one token and the loop always advances.
							if (index == lineStart || txtw <= boxWidth) {
								index = index2;
							}

							// Stops at the first overflow, at end of text, or at a newline, so an
							// explicit '\n' always ends the line.
							if ((txtw > boxWidth) || (index2 >= size) || ('\n' == text.charAt(index2))) {
								break;
							}
							if (!charWrap) {
								index2++;
							}
						}
						if (charWrap) {
							// In char-wrap mode, one space at the start of the next line is
							// skipped unless it is the last character.
							if ((index < size) && (' ' == text.charAt(index)))
							{
								if (index + 1 < size) {
									index++;
								}
							}
						}

						int lineEnd;
						// In word mode, the delimiter after the accepted text is pulled into this
						// line and then stripped below, so the next line does not start with it.
						if ((index < size) && (!charWrap)) {
							lineEnd = ++index;
						} else {
							lineEnd = index;
						}

						String s;
						if ('\n' == (s = text.substring(lineStart, lineEnd)).charAt(s.length() - 1)) {
							s = s.substring(0, s.length() - 1);
						} else if (' ' == s.charAt(s.length() - 1)) {
							s = s.substring(0, s.length() - 1);
						}
						lines.addElement(s);
					}
				}

				// The widest line is measured again here, because in wrap mode `lines` may have
				// been kept from an earlier pass.
				int j = 0;
				for (index = 0; index < lines.size(); index++) {
					int txtw = bridge.getStringWidth(font, (String) lines.elementAt(index));

					if (txtw > j) {
						j = txtw;
					}
				}
				contentWidth = j;
			}

			if (hasWrappedTexts) {
				wrappedTexts = null;
			}
			layoutDirty = false;
		}

		if (text != null)
		{
			int xStart;
			int yStart, yEnd;

			this.bridge.setFont(this.font);
			this.bridge.setColor(this.textColor);

			IntPair ip_clipStart = new IntPair(0, 0);
			IntPair ip_clipSize = new IntPair(0, 0);
			int size = lines.size();
			int fontHeight = bridge.getFontHeight(font);
			// The full text height can exceed the box; lines outside it are skipped or clipped.
			int totalHeight = fontHeight * size;
			int y_location = style.getTranslation().height;
			int x_location = style.getTranslation().width;
			// With no height spec, the box grows to fit all lines.
			if (-1 == boxHeight) {
				boxHeight = totalHeight;
			}
			int xOrig = x_location;
			// For stream version 174 and above, a centred box of odd width has its origin moved by
			// 2048 before mapping; the vertical case below does the same for a centred box of odd
			// height.
			if ((context.stream.getVersion() >= 174) && (horizontalAlign == 0) && (boxWidth & 0x01) != 0) {
				xOrig += 2048;
			}
			int xAnchor = context.session.mapY(xOrig);
			int yOrig = y_location;
			if ((context.stream.getVersion() >= 174) && (verticalAlign == 1) && (boxHeight & 0x01) != 0) {
				yOrig -= 2048;
			}
			int i_y_location = context.session.mapDelta(yOrig);

			// yStart/yEnd bound the visible box, and yOrig becomes the baseline of the first line,
			// placed by the same alignment rule and shifted by offsetY for scrolling.
			if (verticalAlign == 0)
			{
				yStart = i_y_location;
				yEnd = i_y_location + boxHeight;
				yOrig = yStart + offsetY;
			}
			else if ((verticalAlign == 2) || (verticalAlign == 3))
			{
				yStart = i_y_location - boxHeight;
				yEnd = i_y_location;
				yOrig = i_y_location - totalHeight + offsetY;
			}
			else
			{
				yStart = i_y_location - boxHeight / 2;
				yEnd = i_y_location + boxHeight / 2;
				yOrig = i_y_location - totalHeight / 2 + offsetY;
			}

			if (horizontalAlign == 2) {
				xStart = xAnchor;
			}
			else if (horizontalAlign == 1) {
				xStart = xAnchor - boxWidth;
			}
			else {
				xStart = xAnchor - boxWidth / 2;
			}

			if (boxWidth != -1)
			{
				// The current clip is saved so it can be put back after drawing; the text is
				// clipped to the box.
				bridge.saveClip(ip_clipStart);
				bridge.saveClipSize(ip_clipSize);

				final IntPair ip_boxStart = new IntPair(0, 0);
				final IntPair ip_boxSize = new IntPair(0, 0);

				ip_boxStart.width = xStart;
				ip_boxStart.height = yStart;

				ip_boxSize.width = boxWidth;
				ip_boxSize.height = boxHeight;

				bridge.setClipRect(ip_boxStart, ip_boxSize);
			}

			for (int index = 0; index < size; index++)
			{
				int xOffset;
				final String s = (String) lines.elementAt(index);

				// Each line is aligned on its own within the box, using its own measured width,
				// then shifted by offsetX.
				if (horizontalAlign == 2)
				{
					xOffset = xAnchor + offsetX;
				}
				else if (horizontalAlign == 1)
				{
					xOffset = xAnchor - bridge.getStringWidth(font, s) + offsetX;
				}
				else
				{
					xOffset = xAnchor - bridge.getStringWidth(font, s) / 2 + offsetX;
				}

				// A line is drawn only if its row overlaps the box vertically, but y still
				// advances for every line, so scrolled-out lines keep their positions.
				boolean isVisible = (yOrig <= yEnd) && (yOrig + fontHeight >= yStart);

				if (isVisible)
				{
					String s2;

					if ( (hasWrappedTexts) && ( wrappedTexts != null ))
					{
						s2 = (String) wrappedTexts.elementAt(index);
					}
					else
					{
						s2 = s;
					}

					bridge.drawText(s2, xOffset, yOrig);
				}

				yOrig += fontHeight;
			}

			if (boxWidth != -1)
			{
				// The clip is cleared and then restored to the rectangle saved before drawing.
				bridge.setClipRect(null, null);
				bridge.setClipRect(ip_clipStart, ip_clipSize);
			}
		}

		// Edge indicators are recomputed only while the owner is visible and something changed the
		// layout or offsets; markDirectionDirty forces them to be reported again.
		if ((getOwner() != null) && ((getOwner().visible) && (super.directionsDirty)))
		{
			String leftText, topText, bottomText, rightText;

			super.directionsDirty = false;

			// Vertical indicators stay off when all lines fit the box; otherwise each is turned on
			// from where the scroll offset sits.
			if (getTotalHeight() <= boxHeight)
			{
				topText = "text.direction.top_off";
				bottomText = "text.direction.bottom_off";
			}
			else
			{
				if (getTotalHeight() + getComputedY() <= boxHeight) {
					topText = "text.direction.top_off";
				} else {
					topText = "text.direction.top_on";
				}
				if (getComputedY() == 0) {
					bottomText = "text.direction.bottom_off";
				} else {
					bottomText = "text.direction.bottom_on";
				}
			}
			if (contentWidth <= boxWidth)
			{
				leftText = "text.direction.left_off";
				rightText = "text.direction.right_off";
			}
			else
			{
				if (contentWidth + getComputedX() <= boxWidth) {
					leftText = "text.direction.left_off";
				} else {
					leftText = "text.direction.left_on";
				}
				if (getComputedX() == 0) {
					rightText = "text.direction.right_off";
				} else {
					rightText = "text.direction.right_on";
				}
			}

			// A key is stored only if markPending accepts it or an earlier key was already stored;
			// so if the first report is refused, it is tried again next time.
			boolean bModified = (!topText.equals(topDirectionText)) || (forceDirectionUpdate);
			if (bModified)
			{
				if ((stringMatcher.markPending(topText, getOwner().toString())) || (!topDirectionText.equals(""))) {
					topDirectionText = topText;
				}
			}

			bModified = (!bottomText.equals(bottomDirectionText)) || (forceDirectionUpdate);
			if (bModified)
			{
				if ((stringMatcher.markPending(bottomText, getOwner().toString())) || (!bottomDirectionText.equals(""))) {
					bottomDirectionText = bottomText;
				}
			}
			bModified = (!leftText.equals(leftDirectionText)) || (forceDirectionUpdate);
			if (bModified)
			{
				if ((stringMatcher.markPending(leftText, getOwner().toString())) || (!leftDirectionText.equals(""))) {
					leftDirectionText = leftText;
				}
			}

			bModified = (!rightText.equals(rightDirectionText)) || (forceDirectionUpdate);
			if (bModified)
			{
				if ((stringMatcher.markPending(rightText, getOwner().toString())) || (!rightDirectionText.equals(""))) {
					rightDirectionText = rightText;
				}
			}

			forceDirectionUpdate = false;
		}

		super.dirty = false;
	}

	public final void markDirectionDirty()
	{
		forceDirectionUpdate = true;
	}

	/**
	 * Word wrap stays on only if it was requested through setWordWrap and a real width is given; a
	 * spec at or below 0xFFFFF000 turns wrapping off.
	 */
	public final void setBoxWidthSpec(int width)
	{
		super.dirty = true;
		boxWidthSpec = width;

		if (boxWidthSpec <= 0xFFFFF000)
		{
			boxWidthSpec = 0xFFFFF000;
			wordWrap = false;
		} else {
			wordWrap = wrapLocked;
		}

		if (!wrapLocked) {
			wordWrap = false;
		}
		layoutDirty = true;
		super.directionsDirty = true;
	}

	public final void setBoxHeightSpec(int height)
	{
		super.dirty = true;
		boxHeightSpec = height;

		// Here only values strictly below the marker are clamped, so the marker itself still means
		// "not set".
		if (boxHeightSpec < 0xFFFFF000) {
			boxHeightSpec = 0xFFFFF000;
		}
		layoutDirty = true;
		super.directionsDirty = true;
	}

	public final void setHorizontalAlign(int align)
	{
		super.dirty = true;
		horizontalAlign = align;
		layoutDirty = true;
		super.directionsDirty = true;
	}

	public final void setVerticalAlign(int align)
	{
		super.dirty = true;
		verticalAlign = align;
		layoutDirty = true;
		super.directionsDirty = true;
	}

	public final void setWordWrap(boolean wrap)
	{
		super.dirty = true;
		wordWrap = wrap;
		wrapLocked = wordWrap;
		layoutDirty = true;
		super.directionsDirty = true;
	}

	public final void setCharWrap(boolean wrap)
	{
		super.dirty = true;
		charWrap = wrap;
		layoutDirty = true;
		super.directionsDirty = true;
	}

	public final void setText(String s)
	{
		super.dirty = true;
		text = s;
		layoutDirty = true;
		super.directionsDirty = true;
	}

	public final void appendText(String s)
	{
		super.dirty = true;
		layoutDirty = true;
		text = text.concat(s);
		super.directionsDirty = true;
	}

	public final String getText()
	{
		return text;
	}

	public final void setTextColor(int textColor)
	{
		super.dirty = true;
		this.textColor = textColor;
	}

	public final int getTextColor()
	{
		return textColor;
	}

	public final void setColor(int color)
	{
		setTextColor(color);
	}

	/**
	 * Stores the offset relative to the alignment anchor; getComputedX reverses it. E.g.
	 * right-aligned, contentWidth 100, boxWidth 60: setOffsetX(-10) stores -10+100-60 = 30, and
	 * getComputedX gives 30-100+60 = -10.
	 */
	public final void setOffsetX(int offset)
	{
		if (horizontalAlign == 2) {
			offsetX = offset;
		} else if (horizontalAlign == 1) {
			offsetX = (offset + contentWidth - boxWidth);
		} else {
			offsetX = (offset + (contentWidth >> 1) - (boxWidth >> 1));
		}
		super.directionsDirty = true;
	}

	/**
	 * Same conversion as setOffsetX, for the vertical modes, using total line height and box
	 * height.
	 */
	public final void setOffsetY(int offset)
	{
		if (verticalAlign == 0) {
			offsetY = offset;
		} else if ((verticalAlign == 2) || (verticalAlign == 3)) {
			offsetY = (offset + getTotalHeight() - boxHeight);
		} else {
			offsetY = (offset + (getTotalHeight() >> 1) - (boxHeight >> 1));
		}
		super.directionsDirty = true;
	}

	public final int getComputedX()
	{
		if (horizontalAlign == 2)
		{
			return offsetX;
		}

		if (horizontalAlign == 1)
		{
			return offsetX - contentWidth + boxWidth;
		}

		return offsetX - (contentWidth >> 1) + (boxWidth >> 1);
	}

	public final int getComputedY()
	{
		if (verticalAlign == 0) {
			return offsetY;
		}

		if ((verticalAlign == 2) || (verticalAlign == 3)) {
			return offsetY - getTotalHeight() + boxHeight;
		}

		return offsetY - (getTotalHeight() >> 1) + (boxHeight >> 1);
	}

	public final int getContentWidth()
	{
		return contentWidth;
	}

	/**
	 * Counts only lines from the latest layout, so it is 0 until `render` has laid the text out.
	 */
	public final int getTotalHeight()
	{
		return lines.size() * bridge.getFontHeight(font);
	}

	/**
	 * Bit layout read in order: node props, text, colour index (0 = keep default, otherwise
	 * 1-based into the layout value table), 2-bit h/v align, wrap bit, 12-bit width, optional
	 * 12-bit height, then 2-bit face, style and size codes. setWordWrap must run before
	 * setBoxWidthSpec, because the latter reads wrapLocked.
	 */
	public static TextItem read(ContentPipe scriptPipe)
		throws IOException
	{
		TextItem ti = new TextItem(scriptPipe.context);

		scriptPipe.readNodeProps(ti);

		String textstr = scriptPipe.readString()[0];

		ti.setText(textstr);

		int idx;

		if ((idx = scriptPipe.readBits(scriptPipe.getState().colorBits)) > 0)
		{
			idx--;

			int textColor = ((Integer) scriptPipe.getState().layout.values.elementAt(idx)).intValue();

			ti.setTextColor(textColor);
		}
		ti.setHorizontalAlign(scriptPipe.readBits(2));
		ti.setVerticalAlign(scriptPipe.readBits(2));
		ti.setWordWrap(scriptPipe.readBit());
		ti.setBoxWidthSpec(scriptPipe.toSigned12(scriptPipe.readBits(12)));

		if (scriptPipe.readBit())
		{
			ti.setBoxHeightSpec(scriptPipe.toSigned12(scriptPipe.readBits(12)));
		}

		// A width below the marker is clamped again directly, after the setter has run.
		if (ti.boxWidthSpec < 0xFFFFF000) {
			ti.boxWidthSpec = 0xFFFFF000;
		}
		int face;
		switch(scriptPipe.readBits(2)) {
			case 0x00:	face = Font.FACE_MONOSPACE;	break;
			case 0x01:	face = Font.FACE_SYSTEM;	break;
			case 0x02:	face = Font.FACE_PROPORTIONAL;	break;
			default:	face = Font.FACE_SYSTEM;	break;
		}

		int style;
		switch(scriptPipe.readBits(2)) {
			case 0x00:	style = Font.STYLE_PLAIN;	break;
			case 0x01:	style = Font.STYLE_BOLD;	break;
			case 0x02:	style = Font.STYLE_ITALIC;	break;
			case 0x03:	style = Font.STYLE_BOLD | Font.STYLE_ITALIC;	break;
			default:	style = Font.STYLE_PLAIN;	break;
		}

		int size;
		switch(scriptPipe.readBits(2)) {
			case 0x00:	size = Font.SIZE_SMALL;	break;
			case 0x01:	size = Font.SIZE_MEDIUM;	break;
			case 0x02:	size = Font.SIZE_LARGE;	break;
			default:	size = Font.SIZE_SMALL;	break;
		}

		ti.setFont(face, style, size);

		return ti;
	}

	/**
	 * Layout: one visibility byte (1 or 0), the colour as four little-endian bytes, then the text
	 * bytes in the platform default charset.
	 */
	public final byte[] toBytes()
	{
		final byte[] bx = text.getBytes();
		final byte[] b = new byte[5 + bx.length];
		int pos = 0;

		if (super.visible) {
			b[pos++] = 1;
		}
		else {
			b[pos++] = 0;
		}

		b[pos++] = (byte)textColor;
		b[pos++] = (byte)((textColor >> 8) & 0xFF);
		b[pos++] = (byte)((textColor >> 16) & 0xFF);
		b[pos++] = (byte)(textColor >> 24);

		for(int i = 0; i < bx.length; i++) {
			b[i + pos] = bx[i];
		}

		return b;
	}

	/**
	 * Reverses toBytes; data must hold at least the five header bytes, and everything after them
	 * becomes the text.
	 */
	public final void fromBytes(byte[] data)
	{
		if (data[0] == 0)	setEnabled(false);
		else				setEnabled(true);
		textColor = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8) | ((data[3] & 0xFF) << 16) | ((data[4] & 0xFF) << 24);

		byte[] bx = new byte[data.length - 5];
		for(int i = 0; i < bx.length; i ++) {
			bx[i] = data[i + 5];
		}

		setText((new String(bx)));
	}

	/**
	 * Returns {overflow, computedX + overflow}, where overflow is how far the content exceeds the
	 * box, or {0, 0} when it fits. E.g. content 100, box 60 and computedX -10 give {40, 30}.
	 */
	public final long[] getHorizontalRange()
	{
		final int boxWidth = this.boxWidth;
		final int contentWidth = this.contentWidth;
		final int computedX = getComputedX();
		long scrollMin = 0, scrollMax = 0;

		if (contentWidth > boxWidth) {
			scrollMin = contentWidth - boxWidth;
			scrollMax = computedX + scrollMin;
		}

		long[] longs = new long[2];
		longs[0] = scrollMin;
		longs[1] = scrollMax;

		return longs;
	}

	/**
	 * Vertical counterpart of getHorizontalRange, using total line height against box height.
	 */
	public final long[] getVerticalRange()
	{
		final int boxHeight = this.boxHeight;
		final int totalHeight = getTotalHeight();
		final int computedY = getComputedY();
		long scrollMin = 0, scrollMax = 0;

		if (totalHeight > boxHeight) {
			scrollMin = totalHeight - boxHeight;
			scrollMax = computedY + scrollMin;
		}

		long[] longs = new long[2];
		longs[0] = scrollMin;
		longs[1] = scrollMax;

		return longs;
	}

	/**
	 * Packed fields: bits 0-2 face, 3-5 style, 6-8 size, 9-11 horizontal align, 12-14 vertical
	 * align, 15-16 wrap. A field whose value matches no listed code, such as 0, leaves that
	 * setting unchanged. The font is rebuilt and true is returned on every call.
	 */
	public final boolean applyStyleFlags(final int textStyle)
	{
		int face = getFaceCode();
		int style = getStyleCode();
		int size = getSizeCode();

		if (0x01 == (textStyle & 0x07))
		{
			face = Font.FACE_MONOSPACE;
		}
		else if ((textStyle & 0x07) == 0x03)
		{
			face = Font.FACE_SYSTEM;
		}
		else if ((textStyle & 0x07) == 0x05)
		{
			face = Font.FACE_PROPORTIONAL;
		}

		if (0x18 == (textStyle & 0x038))
		{
			style = Font.STYLE_BOLD;
		}
		else if ((textStyle & 0x038) == 0x008)
		{
			style = Font.STYLE_PLAIN;
		}
		else if ((textStyle & 0x038) == 0x028)
		{
			style = Font.STYLE_ITALIC;
		}
		else if ((textStyle & 0x038) == 0x038)
		{
			style = Font.STYLE_BOLD | Font.STYLE_ITALIC;
		}

		if (0x140 == (textStyle & 0x1C0))
		{
			size = Font.SIZE_LARGE;
		}
		else if ((textStyle & 0x1C0) == 0x0C0)
		{
			size = Font.SIZE_MEDIUM;
		}
		else if ((textStyle & 0x1C0) == 0x040)
		{
			size = Font.SIZE_SMALL;
		}

		setFont(face, style, size);

		if (0x200 == (textStyle & 0xE00))
		{
			setHorizontalAlign(0);
		}
		else if ((textStyle & 0xE00) == 0xA00)
		{
			setHorizontalAlign(2);
		}
		else if ((textStyle & 0xE00) == 0x600)
		{
			setHorizontalAlign(1);
		}

		if (0x7000 == (textStyle & 0x7000))
		{
			setVerticalAlign(3);
		}
		else if ((textStyle & 0x7000) == 0x5000)
		{
			setVerticalAlign(2);
		}
		else if ((textStyle & 0x7000) == 0x3000)
		{
			setVerticalAlign(1);
		}
		else if ((textStyle & 0x7000) == 0x1000)
		{
			setVerticalAlign(0);
		}

		// Both wrap bits set turns wrap off, and only bit 15 turns it on; bit 16 alone changes
		// nothing.
		if (0x18000 == (textStyle & 0x18000))
		{
			setWordWrap(false);
		}
		else if ((textStyle & 0x18000) == 0x8000)
		{
			setWordWrap(true);
		}

		return true;
	}

	/**
	 * Inverse of applyStyleFlags. E.g. monospace, bold, medium, horizontal mode 2, vertical mode 0
	 * and wrap on give 0x01|0x18|0xC0|0xA00|0x1000|0x8000 = 0x9AD9.
	 */
	public final int encodeStyleFlags()
	{
		int ret = 0x00000;
		final int face = getFaceCode();

		if (face == Font.FACE_MONOSPACE) {
			ret = 0x01;
		} else if (face == Font.FACE_SYSTEM) {
			ret = 0x03;
		} else if (face == Font.FACE_PROPORTIONAL) {
			ret = 0x05;
		}

		final int style = getStyleCode();

		if (style == Font.STYLE_BOLD) {
			ret |= 0x018;
		} else if (style == (Font.STYLE_BOLD | Font.STYLE_ITALIC)) {
			ret |= 0x038;
		} else if (style == Font.STYLE_ITALIC) {
			ret |= 0x028;
		} else if (style == Font.STYLE_PLAIN) {
			ret |= 0x008;
		}

		final int size = getSizeCode();

		if (size == Font.SIZE_LARGE) {
			ret |= 0x140;
		} else if (size == Font.SIZE_MEDIUM) {
			ret |= 0x0C0;
		} else if (size == Font.SIZE_SMALL) {
			ret |= 0x040;
		}

		if (horizontalAlign == 0) {
			ret |= 0x200;
		} else if (horizontalAlign == 2) {
			ret |= 0xA00;
		} else if (horizontalAlign == 1) {
			ret |= 0x600;
		}

		if (verticalAlign == 3) {
			ret |= 0x7000;
		} else if (verticalAlign == 2) {
			ret |= 0x5000;
		} else if (verticalAlign == 1) {
			ret |= 0x3000;
		} else if (verticalAlign == 0) {
			ret |= 0x1000;
		}

		if (wordWrap)	ret |= 0x8000;
		else			ret |= 0x18000;

		return ret;
	}
}
