/*
 * Implements a scrollable option list with three layouts. Layout 0 is a horizontal row of cells
 * with left and right scroll frames (frames[1], frames[2]). Layout 1 is a vertical list with top
 * and bottom indicator boxes. Layout 2 is a slider drawn by `paintScrollBar`. The window starts at
 * firstIndex, cursor is the offset inside it, and currentFrame is the absolute selection.
 * `onEvent` moves these with wrap-around and routes every change through `select`, which locks the
 * inventory item mapped by keys to the selected option.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuList extends Sprite3
{
	public String[] items;
	public int cellHeight;
	public int gap = 9;
	public int cellWidth = 57;
	/**
	 * Number of cells that fit across in layouts 0 and 2, never more than the item count.
	 */
	public int visibleCount;
	public int optionCount;
	/**
	 * Number of rows that fit vertically in layout 1, never more than the item count.
	 */
	public int visibleRows;
	/**
	 * Absolute index of the first visible item; cursor + firstIndex must always address an
	 * existing item.
	 */
	public int firstIndex;
	public int cursor;
	public int boxWidth;
	public int boxHeight;
	public int[] bounds;
	public byte layout;
	private int padding;
	/**
	 * Horizontal distance between item caps on the layout 2 slider.
	 */
	private int columnStep;
	/**
	 * Slider rectangle: x, y, track width and height.
	 */
	private int[] columnBounds;
	/**
	 * Per-option inventory item index; a negative entry means the option has no inventory item to
	 * lock.
	 */
	public byte[] keys;

	public MenuList(String[] list, byte layoutType, byte category, int width, int height, int originX, int originY, int anchor, int cellWidth, int cellHeight, int gap, int boxWidth, int boxHeight, short[] rect, int extra)
	{
		super(category, (short)width, (short)height, (short)originX, (short)originY, (short)anchor, rect);
		this.cellHeight = 18;
		this.padding = 1;
		this.items = null;
		this.bounds = new int[4];
		this.columnBounds = new int[4];
		this.currentRow = 1;
		this.setRowCount(3);
		this.frameCount = list.length;
		this.items = new String[this.frameCount];
		this.layout = layoutType;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		this.gap = gap;
		if (this.layout == 0)
		{
			this.bounds[0] = originX + 32;
			this.bounds[1] = originY + 58;
			// bounds holds the top-left corners of two indicator boxes, the second placed boxWidth
			// in from the right edge.
			this.bounds[2] = this.bounds[0] + width - this.boxWidth;
			this.bounds[3] = this.bounds[1];
			// frames[1] and frames[2] are cut from the original frames[0] before it is shrunk, so
			// these assignments must precede the two that narrow frames[0].
			this.frames[1][0] = this.frames[0][0];
			this.frames[1][1] = this.frames[0][1];
			this.frames[1][2] = (short)this.boxWidth;
			this.frames[1][3] = this.frames[0][3];
			this.frames[2][0] = (short)(this.frames[0][0] + this.frames[0][2] - this.boxWidth);
			this.frames[2][1] = this.frames[0][1];
			this.frames[2][2] = (short)this.boxWidth;
			this.frames[2][3] = this.frames[0][3];
			// Narrows the cell area by boxWidth + padding on each side; since + binds tighter than
			// <<, the width loses twice that sum. With x 0, width 131, boxWidth 3 and padding 1,
			// frames[0] becomes x 4, width 123, and visibleCount is (123 + 9) / (57 + 9) = 2.
			this.frames[0][0] = (short)(this.frames[0][0] + this.boxWidth + this.padding);
			this.frames[0][2] = (short)(this.frames[0][2] - (this.boxWidth + this.padding << 1));
			this.visibleCount = (this.frames[0][2] + this.gap) / (this.cellWidth + this.gap) > this.frameCount ? this.frameCount : (this.frames[0][2] + this.gap) / (this.cellWidth + this.gap);
		}
		else if (this.layout == 1)
		{
			// For example, height 60 with cellHeight 18 gives 3 rows, or fewer if the list is
			// shorter.
			this.visibleRows = height / this.cellHeight > this.frameCount ? this.frameCount : height / this.cellHeight;
			this.bounds[0] = originX + 32;
			this.bounds[1] = originY + 58;
			this.bounds[2] = this.bounds[0];
			// The second indicator box sits at the bottom edge, boxHeight above it.
			this.bounds[3] = this.bounds[1] + height - this.boxHeight;
		}
		else if (this.layout == 2)
		{
			this.bounds[0] = originX + 32;
			this.bounds[1] = originY + 58;
			this.bounds[2] = this.bounds[0] + width - this.boxWidth;
			this.bounds[3] = this.bounds[1];
			this.frames[1][0] = this.frames[0][0];
			this.frames[1][1] = this.frames[0][1];
			this.frames[1][2] = (short)this.boxWidth;
			this.frames[1][3] = this.frames[0][3];
			this.frames[2][0] = (short)(this.frames[0][0] + this.frames[0][2] - this.boxWidth);
			this.frames[2][1] = this.frames[0][1];
			this.frames[2][2] = (short)this.boxWidth;
			this.frames[2][3] = this.frames[0][3];
			this.frames[0][0] = (short)(this.frames[0][0] + this.boxWidth + this.padding);
			this.frames[0][2] = (short)(this.frames[0][2] - (this.boxWidth + this.padding << 1));
			this.columnBounds[0] = this.frames[0][0];
			this.columnBounds[1] = this.frames[0][1] + 1;
			this.columnBounds[3] = this.frames[0][3];
			// The 60 matches the width of the selected segment drawn by paintScrollBar. Layout 2
			// needs at least two items, since list.length - 1 is the divisor. With width 123 and 4
			// items the step is (123 - 72) / 3 = 17, and the track is 60 + 3 * 17 = 111 wide.
			this.columnStep = (this.frames[0][2] - 60 - 12) / (list.length - 1);
			this.columnBounds[2] = 60 + (list.length - 1) * this.columnStep;
			// Only one slider position is treated as visible at a time.
			this.visibleCount = 1;
		}
		this.rect = rect;
		if (list != null)
		{
			for (int k = 0; k < list.length; k++)
			{
				this.items[k] = list[k];
			}
		}
		this.enabled = true;
		this.firstIndex = 0;
		this.cursor = 0;
		this.currentFrame = 0;
		this.needsRedraw = true;
		this.setKind((byte)1);
	}

	/**
	 * Builds a fixed-geometry layout 0 list from constants, using the field defaults of gap 9 and
	 * cellWidth 57.
	 */
	public MenuList(String[] list, byte layoutType, byte category, int width, int height, int originX, int originY, int anchor, short[] rect)
	{
		super((byte)23, (short)131, (short)20, (short)-2, (short)3, (short)20, rect);
		this.cellHeight = 18;
		this.padding = 1;
		this.items = null;
		this.bounds = new int[4];
		this.columnBounds = new int[4];
		this.setRowCount(3);
		this.frameCount = list.length;
		this.layout = 0;
		this.items = new String[this.frameCount];
		if (this.layout == 0)
		{
			this.boxWidth = 3;
			this.boxHeight = 20;
			this.bounds[0] = 30;
			this.bounds[1] = 61;
			this.bounds[2] = this.bounds[0] + 131 - this.boxWidth;
			this.bounds[3] = this.bounds[1];
			this.frames[1][0] = this.frames[0][0];
			this.frames[1][1] = this.frames[0][1];
			this.frames[1][2] = (short)this.boxWidth;
			this.frames[1][3] = this.frames[0][3];
			this.frames[2][0] = (short)(this.frames[0][0] + this.frames[0][2] - this.boxWidth);
			this.frames[2][1] = this.frames[0][1];
			this.frames[2][2] = (short)this.boxWidth;
			this.frames[2][3] = this.frames[0][3];
			this.frames[0][0] = (short)(this.frames[0][0] + this.boxWidth + this.padding);
			this.frames[0][2] = (short)(this.frames[0][2] - (this.padding + this.boxWidth << 1));
			this.visibleCount = (this.frames[0][2] + this.gap) / (this.cellWidth + this.gap) > this.frameCount ? this.frameCount : (this.frames[0][2] + this.gap) / (this.cellWidth + this.gap);
		}
		else
		{
			this.visibleRows = 20 / this.cellHeight > this.frameCount ? this.frameCount : 20 / this.cellHeight;
			this.boxWidth = 131;
			this.boxHeight = 3;
			this.bounds[0] = 30;
			this.bounds[1] = 61;
			this.bounds[2] = this.bounds[0];
			this.bounds[3] = this.bounds[1] + 20 - this.boxHeight;
		}
		this.rect = rect;
		if (list != null)
		{
			for (int k = 0; k < list.length; k++)
			{
				this.items[k] = list[k];
			}
		}
		this.enabled = true;
		this.firstIndex = 0;
		this.cursor = 0;
		this.currentFrame = 0;
		this.needsRedraw = true;
		this.setKind((byte)1);
	}

	/**
	 * Layout 2 draws nothing here; its visuals come from paintScrollBar.
	 */
	public final void paint(Graphics g)
	{
		if (this.enabled)
		{
			if (this.layout == 0)
			{
				// x starts at the centre of the first cell, and each cell moves it by cellWidth +
				// gap.
				int x = this.frames[0][0] + this.cellWidth / 2;
				int y = this.frames[0][1] + 1;
				for (int k = 0; k < this.visibleCount; k++)
				{
					GameState.drawText(g, this.items[k + this.firstIndex], x, y, 16773069, 1, Graphics.TOP | Graphics.HCENTER, 0);
					x += this.cellWidth + this.gap;
				}
				return;
			}
			if (this.layout == 1)
			{
				// The indicator boxes appear only when some rows are hidden.
				if (this.visibleRows != this.frameCount)
				{
					g.setColor(255, 255, 0);
					g.fillRect(this.bounds[0], this.bounds[1], this.boxWidth, this.boxHeight);
					g.fillRect(this.bounds[2], this.bounds[3], this.boxWidth, this.boxHeight);
				}
				int x = this.bounds[0];
				// Rows start below the top indicator box plus one gap, and each later row moves
				// down by cellHeight + gap.
				int y = this.bounds[1] + this.boxHeight + this.gap;
				for (int k = 0; k < this.visibleRows; k++)
				{
					g.setColor(11141290);
					g.fillRect(x + 1, y + 1, this.baseWidth, this.cellHeight);
					// cursor is compared with the row's offset in the window, so the outline marks
					// the selected visible row.
					if (this.cursor == k)
					{
						g.setColor(16777130);
						g.drawRect(x, y, this.baseWidth, this.cellHeight);
					}
					g.setColor(65535);
					g.drawString(this.items[k + this.firstIndex], x + 10, y, Graphics.TOP | Graphics.HCENTER);
					y = y + this.cellHeight + this.gap;
				}
			}
		}
	}

	/**
	 * Draws a background, a track and one cap per item, spacing the caps by columnStep. Items
	 * before the selection get plain caps, and the selection gets a 60-pixel segment with its
	 * label centred 36 pixels in (6 for the cap plus half of 60). Items after it get transformed
	 * caps.
	 */
	public final void paintScrollBar(Graphics graphics)
	{
		graphics.setColor(16773069);
		graphics.fillRect(this.columnBounds[0], this.columnBounds[1], 139, 12);
		int x = this.columnBounds[0];
		graphics.setColor(13412740);
		graphics.drawLine(this.columnBounds[0] + 6, this.columnBounds[1] - 1, this.columnBounds[0] + this.columnBounds[2] + 6 - 1, this.columnBounds[1] - 1);
		graphics.drawLine(this.columnBounds[0] + 6, this.columnBounds[1] - 2, this.columnBounds[0] + this.columnBounds[2] + 6 - 1, this.columnBounds[1] - 2);
		graphics.setColor(12030313);
		graphics.fillRect(this.columnBounds[0] + 6, this.columnBounds[1], this.columnBounds[2], this.columnBounds[3] - 2);
		for (int k = 0; k < this.currentFrame; k++)
		{
			GameState.sliderArt.drawFrame(graphics, x, this.columnBounds[1], 21, 20);
			x += this.columnStep;
		}
		GameState.sliderArt.drawFrame(graphics, x, this.columnBounds[1], 20, 20);
		graphics.setColor(13676944);
		graphics.fillRect(x + 6, this.columnBounds[1], 60, this.columnBounds[3] - 2);
		GameState.sliderArt.drawFrameTransformed(graphics, x + 6 + 60, this.columnBounds[1], 20, 2);
		GameState.drawText(graphics, this.items[this.currentFrame], x + 6 + 30, this.columnBounds[1], 16773069, 0, Graphics.TOP | Graphics.HCENTER, 0);
		// Skips the 6-pixel cap and 60-pixel segment, then one step, to reach the first cap after
		// the selection.
		int nextX = x + (66 + this.columnStep);
		for (int i = this.currentFrame + 1; i < this.items.length; i++)
		{
			GameState.sliderArt.drawFrameTransformed(graphics, nextX, this.columnBounds[1], 21, 2);
			nextX += this.columnStep;
		}
	}

	/**
	 * Type 0 gives the selected cell's rectangle in layouts 0 and 2 (all zeros in layout 1); any
	 * other type copies that frame. With currentFrame 3, firstIndex 2, frames[0][0] 4, cellWidth
	 * 57 and gap 9, x is 4 + 66 = 70.
	 */
	public final int[] getFrame(int type)
	{
		int[] rect = new int[4];
		if (type == 0)
		{
			if (this.layout == 0 || this.layout == 2)
			{
				int offset = this.currentFrame - this.firstIndex;
				rect[0] = this.frames[0][0] + (this.cellWidth + this.gap) * offset;
				rect[1] = this.frames[0][1];
				rect[2] = this.cellWidth;
				rect[3] = this.cellHeight;
			}
		}
		else
		{
			rect[0] = this.frames[type][0];
			rect[1] = this.frames[type][1];
			rect[2] = this.frames[type][2];
			rect[3] = this.frames[type][3];
		}
		return rect;
	}

	public final int getCurrentFrameIndex()
	{
		return this.currentFrame;
	}

	public final void onEvent(byte key)
	{
		// Every event first resets the kind to 1; keys 1 and 2 outside layout 1 change it to -1.
		this.setKind((byte)1);
		// key 0 is a pointer press: the side frames scroll, a cell selects itself
		if (key == 0)
		{
			// The scroll frames react only when not all items fit. Stepping back from cursor 0
			// scrolls the window, and from the first window it wraps to the last window with the
			// cursor on its final cell.
			if (GameState.isPointInRect(GameCanvas.pointerX, GameCanvas.pointerY, this.getFrame(1)) && this.visibleCount != this.frameCount)
			{
				this.currentRow = 1;
				if (this.layout == 0 || this.layout == 2)
				{
					if (this.cursor > 0)
					{
						--this.cursor;
					}
					else
					{
						--this.firstIndex;
						if (this.firstIndex < 0)
						{
							this.firstIndex = this.frameCount - this.visibleCount;
							this.cursor = this.visibleCount - 1;
						}
					}
					this.select(this.firstIndex + this.cursor);
				}
				else if (this.layout == 1)
				{
					if (this.cursor > 0)
					{
						--this.cursor;
					}
					else
					{
						--this.firstIndex;
						if (this.firstIndex < 0)
						{
							this.firstIndex = this.frameCount - this.visibleRows;
							this.cursor = this.visibleRows - 1;
						}
					}
					this.select(this.firstIndex + this.cursor);
				}
			}
			else
			{
				if (GameState.isPointInRect(GameCanvas.pointerX, GameCanvas.pointerY, this.getFrameCopy(0)))
				{
					int col = -1;
					if (this.layout == 0 || this.layout == 2)
					{
						// The column is found by integer division, then the exact cell rectangle
						// is tested so taps in a gap are ignored: an offset of 70 gives column 1,
						// whose cell spans 66 to 123, so it selects; an offset of 60 gives column
						// 0, which spans 0 to 57, so it does nothing.
						col = (GameCanvas.pointerX - this.frames[0][0]) / (this.cellWidth + this.gap);
					}
					if (col >= 0 && col < this.visibleCount)
					{
						int px = GameCanvas.pointerX;
						int py = GameCanvas.pointerY;
						int absIndex = col + this.firstIndex;
						int[] target = new int[4];
						int rel = absIndex - this.firstIndex;
						target[0] = this.frames[0][0] + (this.cellWidth + this.gap) * rel;
						target[1] = this.frames[0][1];
						target[2] = this.cellWidth;
						target[3] = this.cellHeight;
						if (GameState.isPointInRect(px, py, target))
						{
							this.cursor = col;
							this.select(this.firstIndex + this.cursor);
							return;
						}
					}
					return;
				}
				if (GameState.isPointInRect(GameCanvas.pointerX, GameCanvas.pointerY, this.getFrame(2)) && this.visibleCount != this.frameCount)
				{
					this.currentRow = 2;
					if (this.layout == 0 || this.layout == 2)
					{
						// Moving forward advances the cursor inside the window, then scrolls while
						// firstIndex is at most frameCount - visibleCount - 1. On the last window
						// it wraps to the start only when the last item is already selected. With
						// 5 items and 2 visible, firstIndex stops at 3, and a further step from
						// item 4 returns to item 0.
						if (this.cursor < this.visibleCount - 1)
						{
							++this.cursor;
						}
						else if (this.firstIndex > this.frameCount - this.visibleCount - 1)
						{
							if (this.currentFrame == this.frameCount - 1)
							{
								this.firstIndex = 0;
								this.cursor = 0;
							}
						}
						else
						{
							++this.firstIndex;
						}
						this.select(this.firstIndex + this.cursor);
					}
					else if (this.layout == 1)
					{
						if (this.cursor < this.visibleRows - 1)
						{
							++this.cursor;
						}
						else if (this.firstIndex > this.frameCount - this.visibleRows - 1)
						{
							if (this.currentFrame == this.frameCount - 1)
							{
								this.firstIndex = 0;
								this.cursor = 0;
							}
						}
						else
						{
							++this.firstIndex;
						}
						this.select(this.firstIndex + this.cursor);
					}
				}
			}
			return;
		}
		// Keys 1 and 2 move up and down in layout 1; keys 3 and 4 move left and right in layouts 0
		// and 2; keys 5 and 6 do nothing.
		switch (key)
		{
		case 1:
			if (this.layout == 1)
			{
				if (this.cursor > 0)
				{
					--this.cursor;
				}
				else
				{
					--this.firstIndex;
					if (this.firstIndex < 0)
					{
						this.firstIndex = this.frameCount - this.visibleRows;
						this.cursor = this.visibleRows - 1;
					}
				}
				this.select(this.firstIndex + this.cursor);
				return;
			}
			this.setKind((byte)-1);
			return;
		case 2:
			if (this.layout == 1)
			{
				if (this.cursor < this.visibleRows - 1)
				{
					++this.cursor;
				}
				else if (this.firstIndex > this.frameCount - this.visibleRows - 1)
				{
					if (this.currentFrame == this.frameCount - 1)
					{
						this.firstIndex = 0;
						this.cursor = 0;
					}
				}
				else
				{
					++this.firstIndex;
				}
				this.select(this.firstIndex + this.cursor);
				return;
			}
			this.setKind((byte)-1);
			return;
		case 3:
			if (this.layout != 0 && this.layout != 2)
			{
				break;
			}
			if (this.cursor > 0)
			{
				--this.cursor;
			}
			else
			{
				--this.firstIndex;
				if (this.firstIndex < 0)
				{
					this.firstIndex = this.frameCount - this.visibleCount;
					this.cursor = this.visibleCount - 1;
				}
			}
			this.select(this.firstIndex + this.cursor);
			return;
		case 4:
			if (this.layout != 0 && this.layout != 2)
			{
				break;
			}
			if (this.cursor < this.visibleCount - 1)
			{
				++this.cursor;
			}
			else if (this.firstIndex > this.frameCount - this.visibleCount - 1)
			{
				if (this.currentFrame == this.frameCount - 1)
				{
					this.firstIndex = 0;
					this.cursor = 0;
				}
			}
			else
			{
				++this.firstIndex;
			}
			this.select(this.firstIndex + this.cursor);
			return;
		case 5:
		case 6:
			break;
		default:
			break;
		}
	}

	/**
	 * Unlocks every mapped item before selecting, so afterwards only the new selection's item is
	 * locked by this list. index is assumed to fall inside the current window, because cursor is
	 * derived from firstIndex.
	 */
	public final void setKeys(byte[] keys, int index)
	{
		this.keys = keys;
		for (int idx = 0; idx < this.keys.length; idx++)
		{
			if (this.keys[idx] >= 0)
			{
				context.inventory.setItemLocked(this.keys[idx], false);
			}
		}
		this.cursor = index - this.firstIndex;
		this.select(index);
	}

	/**
	 * Unlocks the previous selection's item and, when the inventory focus was on it, moves focus
	 * to the new option's item. It then stores the new index and locks the item mapped to it.
	 */
	private void select(int index)
	{
		if (this.keys != null && this.currentFrame < this.keys.length && this.keys[this.currentFrame] >= 0)
		{
			context.inventory.setItemLocked(this.keys[this.currentFrame], false);
			if (context.inventory.getFocused().category == this.keys[this.currentFrame])
			{
				context.inventory.focusItem(this.keys[index]);
			}
		}
		this.currentFrame = index;
		if (this.keys != null && this.currentFrame < this.keys.length && this.keys[this.currentFrame] >= 0)
		{
			context.inventory.setItemLocked(this.keys[this.currentFrame], true);
		}
	}
}
