/**
 * Draws one of the kinds fixed at construction: a model frame (NORMAL), a picture (BONE), a filled
 * colour (CELL), or text in a font (PART and any other value). The type chooses the property
 * handler, the render branch and the start and stop behaviour. readPicture, readColour and
 * readLabel load each kind from a context. Frame and colour properties, ids 7 and 8, are handled
 * here, and the rest fall back to Entity.
 */
public class Sprite extends Entity
{
	static final byte NORMAL= 0;
	static final byte BONE= 1;
	static final byte CELL = 2;
	static final byte PART = 3;

	public byte type;

	public Atlas model;
	public int frame;
	public Bone text;
	public Shape font;
	public short lineCount;

	public Atlas picture;
	public boolean flipped;

	public int[] offsets;
	public short laidOutWidth;
	public short scrollLine;
	public byte align;

	public short[] cell;
	public short[] lineWidths;

	// the sprite fills its box: a frame is tiled over it, a picture scaled to it, a text wrapped to its width
	public boolean fit;

	public final void readPicture(Context ctx)
	{
		Skater.readEntity(ctx, this);
		picture = (Atlas)Skater.readResource((byte)-21, true, false, ctx);

		byte flags = Skater.readByte(ctx);
		// Bit 0 of the flags byte sets fit and bit 1 sets flipped.
		fit = (flags & 1) != 0;
		flipped = (flags & 2) != 0;
	}

	public final void frameProperty(int id, boolean write, Bounds params)
	{
		if (id == 7)
		{
			// A write sets the frame from value 0, adding value 4 when relative; a read returns
			// the current frame in slot 4.
			if (write)
			{
				int[] offsets= this.offsets;

				for (int i = 0; i < 1; i++)
				{
					offsets[0] = params.values[0];

					if (params.relative != 0)
						offsets[0] += params.values[4];
				}

				Skater.setFrame(offsets[0], this);
			}
			else
			{
				int[] offsets= new int[] {frame};

				for (int i = 0; i < 1; i++)
					params.values[4] = offsets[0];
			}

			return;
		}

		super.property(id, write, params);
	}

	public final void readColour(Context ctx)
	{
		Skater.readEntity(ctx, this);

		// RGB565 value expanded to three 8-bit components
		short x = Skater.readShort(ctx);
		// The low bits are filled with fixed ones, so 0xFFFF gives 255, 255, 255 and 0 gives 7, 3,
		// 7.
		short[] xs = {(short)((x & 0xf800) >> 8 | 7), (short)((x & 0x7e0) >> 3 | 3), (short)((x & 0x1f) << 3 | 7)};

		Skater.copyShorts(xs, cell);
	}

	public final void colourProperty(int id, boolean write, Bounds params)
	{
		if (id == 8)
		{
			if (write)
			{				
				int[] values= params.values;
				short[] cell = new short[3];

				if (params.relative != 0)
				{
					// The byte cast wraps each channel into 0 to 255, so 250 plus 10 gives 4.
					cell[0] = (short)((byte)(values[0] + values[4]) & 255);
					cell[1] = (short)((byte)(values[1] + values[5]) & 255);
					cell[2] = (short)((byte)(values[2] + values[6]) & 255);
				}
				else
				{
					cell[0] = (short)((byte)values[0] & 255);
					cell[1] = (short)((byte)values[1] & 255);
					cell[2] = (short)((byte)values[2] & 255);
				}

				// Only a real change copies the colour and asks for a redraw.
				boolean unchanged = this.cell[0] == cell[0] && this.cell[1] == cell[1] && this.cell[2] == cell[2];

				if (!unchanged)
				{
					Skater.copyShorts(cell, this.cell);
					Skater.invalidate(this);
				}
			}
			else
			{
				short[] cell = this.cell;
				int[] values= params.values;

				// A read returns the three channels in slots 4 to 6.
				values[4] = cell[0];
				values[5] = cell[1];
				values[6] = cell[2];
			}

			return;
		}

		super.property(id, write, params);
	}

	public final void update()
	{
		// Redraws only when visible and fit, then runs Entity's onStart.
		if (visible && fit)
			Skater.invalidate(this);

		super.onStart();
	}

	public void property(int id, boolean write, Bounds params)
	{
		// Where the default label sits does not matter: CELL still reaches colourProperty, and
		// BONE and text types go to Entity.
		switch (type)
		{
			case NORMAL: frameProperty(id, write, params); break;
			default: super.property(id, write, params); break;
			case CELL: colourProperty(id, write, params); break;
		}
	}

	public final void render(Clip context)
	{
		switch (type)
		{
		case NORMAL:
			{
				Atlas model= this.model;

				if (model != null)
				{
					Skater.drawFrame(frame, context, originX, originY, width, height, fit, flipped, model);
				}
			}

			break;

		case BONE:
			{
				Atlas picture = this.picture;

				if (picture == null)
					return;

				// A picture that is neither fit nor flipped draws directly; otherwise the whole
				// picture is scaled into the box.
				if (!fit && !flipped)
				{
					Skater.drawImage(picture, originX, originY, (short)0, (short)0, width, height, context);
					return;
				}

				Skater.drawImageScaled(picture, picture.width, picture.height, (short)0, (short)0, (short)0, (short)0, picture.width, picture.height, originX, originY, width, height, context);
			}

			break;

		case CELL:
			Skater.fillRect(originX, originY, width, height, cell[0], cell[1], cell[2], (DrawContext)context);
			break;

		default:
			{
				Bone text = this.text;
				Shape font = this.font;

				// Text whose first byte is 0 draws nothing.
				boolean disabled = text.data[0] == 0;

				if (!disabled)
				{
					if (font == null)
						return;

					// Multi-line fitted text draws only the rows that overlap the clip. It uses
					// cell as row start offsets and lineWidths for alignment.
					if (fit && lineCount > 1)
					{
						short[] cell = this.cell;
						short lines = lineCount;

						short x = originX;
						short y = originY;
						short w = width;
						short h = height;

						short firstLine = scrollLine;
						byte align = this.align;
						short[] lineWidths = this.lineWidths;

						if (font == null)
							return;

						int lineHeight = Skater.fontHeight(font);
						int firstHeight = lineHeight;
						int lineStep = lineHeight + font.spacing;

						short screenX = (short)(x + context.offsetX);
						short offsetY = context.offsetY;
						short screenY = (short)(y + offsetY);

						// insideX is true when the whole width lies within the clip horizontally.
						boolean insideX = screenX >= context.clipX && (short)(screenX + w - 1) <= (short)(context.clipX + context.clipWidth - 1);
						short clipTop = context.clipY;
						short clipBottom = (short)(context.clipY + context.clipHeight - 1);
						short bottom = (short)(screenY + h - 1);

						int hidden = clipTop - screenY;
						int row = firstLine;
						int top = screenY;

						// skip the lines above the clip area
						if (hidden > 0)
						{
							top = screenY + hidden;

							// With lineHeight 10, spacing 2 (a step of 12) and 30 pixels hidden,
							// row becomes firstLine + 1 + 20 / 12 = firstLine + 2.
							if (hidden > lineHeight)
							{
								row = firstLine + 1 + (hidden - lineHeight) / lineStep;
								firstHeight = lineStep;
							}
						}

						// When every line lies above the clip, nothing is drawn.
						if (row > lines - 1)
							return;

						if (bottom > clipBottom)
							bottom = clipBottom;

						int skipped = (row - firstLine) * lineStep;
						short py = (short)(screenY - context.offsetY + skipped);
						int visibleTop = top - offsetY;
						int visibleBottom = bottom - offsetY;
						int lineTop = y + skipped;
						int lineEnd = lineTop + firstHeight;

						do
						{
							// inside is set only for a line wholly within the clip, and it is
							// cleared after the loop.
							context.inside = insideX && lineTop >= visibleTop && lineEnd - 1 <= visibleBottom;

							// Row r spans the text from cell[r] up to cell[r + 1].
							int length = cell[row + 1] - cell[row];
							Skater.drawText(context, text, (short)(x + Skater.alignOffset(align, w, lineWidths[row])), py, cell[row], length, font);
							py += lineStep;
							row++;
							lineTop = lineEnd;
							lineEnd += lineStep;
						}
						while (row < lines && lineTop <= visibleBottom);

						context.inside = false;
						return;
					}

					short x = originX;
					short y = originY;
					short w = width;
					short h = height;
					byte align = this.align;
					int length = Skater.textLength(this.text.data);
					short lineWidth = lineWidths[0];

					if (text.data[0] == 0)
						return;

					short screenX = (short)(x + context.offsetX);
					short screenY = (short)(y + context.offsetY);
					short clipX = context.clipX;
					short clipY = context.clipY;
					short clipWidth = context.clipWidth;
					short clipHeight = context.clipHeight;

					// A box fully inside the clip draws with inside set; a box that misses the
					// clip altogether returns without drawing.
					if (screenX >= clipX &&
						screenY >= clipY &&
						(short)(screenX + w - 1) <= (short)(clipX + clipWidth - 1) &&
						(short)(screenY + h - 1) <= (short)(clipY + clipHeight - 1))
						context.inside = true;
					else
					{
						if (!(screenX + w >= clipX &&
							screenY + h >= clipY &&
							clipX + clipWidth >= screenX &&
							clipY + clipHeight >= screenY))
							return;
					}

					Skater.drawText(context, text, (short)(x + Skater.alignOffset(align, w, lineWidth)), y, 0, length, font);
					context.inside = false;
				}
			}

			break;
		}
	}

	public final void onStart()
	{
		// PART sprites run update instead, which can redraw a fitted text first.
		if (type != PART)
			super.onStart();
		else
			update();
	}

	public final void onStop()
	{
		if (type != PART)
			super.onStop();
		else
		{
			// A fitted text is laid out again when its width differs from the width it was last
			// laid out for.
			if (fit && laidOutWidth != width)
				Skater.updateSprite(this);
		}
	}

	public Sprite(int type)
	{
		// The type decides which buffers exist: offsets for NORMAL, a three-short colour for CELL,
		// and an empty one-line text for text types.
		switch (this.type= (byte)type)
		{
			case NORMAL: offsets = new int[1]; break;
			case BONE: break;
			case CELL: cell = new short[3]; break;

			default:
				this.align = 0;
				text = new Bone();
				lineCount = 1;
				break;
		}
	}

	public final void readLabel(Context ctx)
	{
		Skater.readEntity(ctx, this);
		text= null;
		text = (Bone)Skater.readResource((byte)1, false, false, ctx);
		font = (Shape)Skater.readResource((byte)5, false, false, ctx);

		align = Skater.readByte(ctx);

		// This short is read only to advance the position in the context.
		Skater.readShort(ctx);

		fit = Skater.readBoolean(ctx);
		Skater.updateSprite(this);

		// Unfitted labels are made visible at once.
		if (!fit)
			Skater.setVisible(true, this);
	}
}
