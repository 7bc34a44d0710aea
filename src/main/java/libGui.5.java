import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Inner classes draw through this object's canvas and colours. Implementing PConstants lets BLEND,
 * CLOSE and the like be used unqualified.
 */
public class libGui
	implements PConstants {

	/*---------------------------------------------------------------------------
	 * Public and protected variables
	 *-------------------------------------------------------------------------*/
	
	public InterfaceColours DefaultColours = new InterfaceColours();
	
	/**
	 * Must be set before any draw call, since every drawing method calls through it.
	 */
	protected PGraphics pCanvas = null;

	/*---------------------------------------------------------------------------
	 * Inner class: image and state
	 *-------------------------------------------------------------------------*/

	public class GStateImage
	{
		/**
		 * One frame per state, stacked vertically, with slice widths for the edges that are not
		 * stretched.
		 */
		public PImage pImage = null;
		public int iBlend = BLEND;
		/**
		 * Targets are shifted up and left by this margin, so it falls outside the widget bounds.
		 */
		public int iTransparentBorder = 0;
		/**
		 * Also selects the glyph drawn when pImage is null.
		 */
		public int iStateCount = 0;
		
		/**
		 * Widths of the fixed edges in source pixels; only the area between them is stretched.
		 */
		protected int iSliceTop = 0;
		protected int iSliceLeft = 0;
		protected int iSliceBottom = 0;
		protected int iSliceRight = 0;

		/**
		 * Used when no image is set; iStateCount selects the glyph, and values without a case draw
		 * nothing. Stroke, fill and noFill set here stay on the canvas.
		 */
		protected void drawWithoutImage(int iMinX, int iMinY, int iMaxX, int iMaxY, int iState)
		{
			switch (iStateCount)
			{
			case 0: // Checkbox / Radiobutton
				// An 11 px circle centered in the bounds; a 3 px dot marks checked.
				int iGlyphSize = 11;
				int iXCenter = (iMinX + iMaxX) / 2;
				int iYCenter = (iMinY + iMaxY) / 2;
				if (checkStatus(iState, 1))
				{ // Disabled
					pCanvas.stroke(DefaultColours.TextDisabled);
					pCanvas.fill(DefaultColours.BkgndDisabled);
				}
				else
				{ // Normal
					pCanvas.stroke(DefaultColours.TextNormal);
					if (checkEitherStatus(iState, 5, 3))
					{ // Pushed
						pCanvas.fill(DefaultColours.BkgndPressed);
					}
					else
					{
						pCanvas.fill(DefaultColours.BkgndNormal);
					}
				}
				pCanvas.ellipse(iXCenter, iYCenter, iGlyphSize, iGlyphSize);
				if (checkEitherStatus(iState, 5, 4))
				{ // Checked
					pCanvas.fill(DefaultColours.TextActive);
					pCanvas.ellipse(iXCenter, iYCenter, 3, 3);
				}
				break;
			case 1:

				if (checkStatus(iState, 1))
				{
					pCanvas.stroke(DefaultColours.TextDisabled);
					pCanvas.fill(DefaultColours.BkgndDisabled);
				}
				else
				{
					pCanvas.stroke(DefaultColours.TextNormal);
					if (checkEitherStatus(iState, 5, 3))
					{
						pCanvas.fill(DefaultColours.BkgndPressed);
					}
					else
					{
						pCanvas.fill(DefaultColours.BkgndNormal);
					}
				}
				pCanvas.rect(iMinX, iMinY, iMaxX - iMinX, iMaxY - iMinY);
				if (checkEitherStatus(iState, 5, 4))
				{ // Checked
					// Inset by 2 px so the 3 px stroke stays inside the box.
					iMinX += 2;
					iMaxX -= 2;
					iMaxY -= 2;
					iMinY += 2;
					// strokeWeight persists on the canvas, hence the reset to 1 afterwards.
					pCanvas.strokeWeight(3);
					pCanvas.line(iMinX, iMinY, iMaxX, iMaxY);
					pCanvas.line(iMinX, iMaxY, iMaxX, iMinY);
					pCanvas.strokeWeight(1);
				}
				break;
			case 2:
			case 3:
				if (checkStatus(iState, 1))
				{ // Disabled
					pCanvas.stroke(DefaultColours.TextDisabled);
					pCanvas.fill(DefaultColours.BkgndDisabled);
				}
				else { // Normal
					pCanvas.stroke(DefaultColours.TextNormal);
					if (checkEitherStatus(iState, 5, 3)) {
						pCanvas.fill(DefaultColours.BkgndPressed); // Pushed
					}
					else {
						pCanvas.fill(DefaultColours.BkgndNormal);
					}
				}
				// Case 3 draws no box, only the tick.
				if (iStateCount == 2) {
					pCanvas.rect(iMinX, iMinY, iMaxX - iMinX, iMaxY - iMinY);
				}
				if (checkEitherStatus(iState, 5, 4))
				{ // Checked
					pCanvas.strokeWeight(3);
					// The tick sits 2 px left of center: a short stroke down 5 px, then a long one
					// up to 8 px right of and 8 px above center.
					iXCenter = (iMinX + iMaxX) / 2 - 2;
					iYCenter = (iMinY + iMaxY) / 2;
					pCanvas.line(iXCenter - 5, iYCenter, iXCenter, iYCenter + 5);
					pCanvas.line(iXCenter - 1, iYCenter + 6, iXCenter + 8, iYCenter - 8);
					pCanvas.strokeWeight(1);
				}
				break;
			case 4:
				pCanvas.strokeWeight(1);
				if (checkStatus(iState, 1))
				{ // Disabled
					pCanvas.fill(DefaultColours.BkgndDisabled);
				}
				else if (checkEitherStatus(iState, 5, 3)) {
					pCanvas.fill(DefaultColours.BkgndPressed); // Pushed
				}
				else {
					pCanvas.fill(DefaultColours.BkgndActive);
				}
				if (checkStatus(iState, 1))
				{ // Disabled
					pCanvas.stroke(DefaultColours.TextDisabled);
				}
				else if (checkEitherStatus(iState, 5, 3)) {
					pCanvas.stroke(DefaultColours.BorderPressed);
				}
				else {
					pCanvas.stroke(DefaultColours.TextActive);
				}

				// A 5 by 15 bar spanning center - 2 to center + 3 across and center - 7 to center
				// + 8 down.
				pCanvas.rect((iMinX + iMaxX) / 2 - 2, (iMinY + iMaxY) / 2 - 7, 5, 15);
				break;
			case 10: // Box with ruled lines
			case 11:
				int iPtx = iMinX + 2;
				int iPty = iMinY + 2;
				int iLeft = 5, iDepth = 3;
				// Frame 16 wide (5 * 3 + 1) and 18 tall (6 * iDepth), 2 px in from the corner.
				pCanvas.beginShape(16);
				pCanvas.fill(DefaultColours.Background);
				pCanvas.stroke(DefaultColours.TextActive);
				pCanvas.vertex(iPtx, iPty);
				iPty += 6 * iDepth;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 5 * 3 + 1;
				pCanvas.vertex(iPtx, iPty);
				iPty -= 6 * iDepth;
				pCanvas.vertex(iPtx, iPty);
				pCanvas.endShape();
				// Four 10 px rules, iDepth apart, at iMinY + 7, 10, 13 and 16, starting 5 px in.
				pCanvas.beginShape(4);
				int iPtx2 = iMinX + iLeft;
				int iPty2 = iMinY + 1 + iDepth * 2;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 += 10;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 -= 10;
				iPty2 += iDepth;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 += 10;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 -= 10;
				iPty2 += iDepth;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 += 10;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 -= 10;
				iPty2 += iDepth;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 += 10;
				pCanvas.vertex(iPtx2, iPty2);
				pCanvas.endShape();
				break;
			case 12: // Grey ortho cube
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 1, 1);
				break;
			case 13: // Coloured ortho cube
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, 0xFFF04545, 0xFF85BB3A, 0xFF3479BB, 1, 1);
				break;
			case 14: // Red rays with a fading yellow glow

				int iX = iMinX + 10, iY = iMinY + 9;

				pCanvas.stroke(0xFFFF0000);
				pCanvas.line(iX - 10, iY, iX - 5, iY);
				pCanvas.line(iX + 10, iY, iX + 5, iY);
				pCanvas.line(iX, iY - 10, iX, iY - 5);
				pCanvas.line(iX, iY + 10, iX, iY + 5);
				pCanvas.line(iX - 7, iY - 7, iX - 4, iY - 4);
				pCanvas.line(iX + 7, iY + 7, iX + 4, iY + 4);
				pCanvas.line(iX - 7, iY + 7, iX - 4, iY + 4);
				pCanvas.line(iX + 7, iY - 7, iX + 4, iY - 4);

				pCanvas.noFill();

				// Nine rings of diameter 2 to 18, fading from alpha 235 to 75 as they widen.
				for (int i = 2; i < 20; i += 2)
				{
					pCanvas.stroke(transparentColor(0xFFFFFF00, 255 - i * 10));
					pCanvas.ellipse(iX, iY, i, i);
				}

				break;
			case 15: // cursor
				drawGlyphAsPerspCube(iMinX, iMinY, DefaultColours.BkgndPressed,
					DefaultColours.BkgndNormal,
					DefaultColours.BkgndNormal);
				drawGlyphAsCursorArrow(iMinX + 12, iMinY + 5);
				break;
			case 16: // selected cursor
				drawGlyphAsPerspCube(iMinX, iMinY, DefaultColours.BkgndPressed,
					DefaultColours.BkgndPressed,
					DefaultColours.BkgndPressed);
				drawGlyphAsCursorArrow(iMinX + 12, iMinY + 5);
				break;
			case 17: // empty perspective cube
				drawGlyphAsPerspCube(iMinX - 1, iMinY, DefaultColours.Background,
					DefaultColours.Background, DefaultColours.Background);
				break;
			case 18: // empty ortho cube
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, DefaultColours.Background,
					DefaultColours.Background, DefaultColours.Background, 1, 1);
				break;
			case 19: // ortho cube pushed on first face
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, DefaultColours.BkgndPressed, 1, 1, 1, 1);
				break;
			case 20: // ortho cube pushed on second face
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, 1, DefaultColours.BkgndPressed, 1, 1, 1);
				break;
			case 21: // ortho cube pushed on third face
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, 1, 1, DefaultColours.BkgndPressed, 1, 1);
				break;
			case 22:
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, 1, 1, 1, 1, DefaultColours.BkgndPressed);
				break;
			case 23:
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, 1, 1, 1, DefaultColours.BkgndPressed, 1);
				break;
			case 24: // Square outline with an inner square
				// Outer 10 px square from (iMinX + 4, iMinY + 2), then a 4 px square inside it;
				// both are centered on (iMinX + 9, iMinY + 7).
				iPtx = iMinX + 2;
				iPty = iMinY;
				pCanvas.beginShape(16);
				pCanvas.noFill();
				pCanvas.stroke(DefaultColours.TextActive);
				iPtx += 2;
				iPty += 2;
				pCanvas.vertex(iPtx, iPty);
				iPty += 10;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 10;
				pCanvas.vertex(iPtx, iPty);
				iPty -= 10;
				pCanvas.vertex(iPtx, iPty);
				iPtx -= 3;
				iPty += 3;
				pCanvas.vertex(iPtx, iPty);
				iPty += 4;
				pCanvas.vertex(iPtx, iPty);
				iPtx -= 4;
				pCanvas.vertex(iPtx, iPty);
				iPty -= 4;
				pCanvas.vertex(iPtx, iPty);
				pCanvas.endShape();
				break;
			case 25: // Square outline with crossing lines
				// A 6 px square from (iMinX + 6, iMinY + 4) and two diagonals from (iMinX + 4,
				// iMinY + 2) to (iMinX + 14, iMinY + 12), all centered on (iMinX + 9, iMinY + 7).
				iPtx = iMinX + 4;
				iPty = iMinY;
				pCanvas.beginShape(16);
				pCanvas.noFill();
				pCanvas.stroke(DefaultColours.TextActive);
				iPtx += 2;
				iPty += 4;
				pCanvas.vertex(iPtx, iPty);
				iPty += 6;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 6;
				pCanvas.vertex(iPtx, iPty);
				iPty -= 6;
				pCanvas.vertex(iPtx, iPty);
				pCanvas.endShape();
				pCanvas.beginShape(4);
				iPtx = iMinX + 4;
				iPty = iMinY + 2;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 10;
				iPty += 10;
				pCanvas.vertex(iPtx, iPty);
				iPtx -= 10;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 10;
				iPty -= 10;
				pCanvas.vertex(iPtx, iPty);
				pCanvas.endShape();
				break;
			case 26:  // triangle nub
				iPtx = iMinX;
				iPty = iMinY;
				pCanvas.beginShape();
				pCanvas.fill(DefaultColours.BkgndPressed);
				pCanvas.stroke(DefaultColours.BorderPressed);
				// A right-pointing triangle 10 px tall with its tip 5 px out at mid height; CLOSE
				// joins the last vertex back to the first.
				pCanvas.vertex(iPtx + 6, iPty + 2);
				pCanvas.vertex(iPtx + 6, iPty + 2 + 10);
				pCanvas.vertex(iPtx + 6 + 5, iPty + 2 + 10 - 5);
				pCanvas.endShape(CLOSE);
				break;
			}
		}

		/**
		 * Three columns (left, stretched center, right), each in three rows (top, stretched
		 * middle, bottom). Source rows start at iSrcY, the state frame's offset. A column of zero
		 * width is skipped, and so is the middle row when its height is zero. Every target is
		 * shifted up and left by iTransparentBorder.
		 */
		protected void drawImagesSlices(int iMinX, int iMinY, int iLeftW, int iRightW,
										int iTopH, int iBottomH, int iCenterSrcW, int iCenterSrcH,
										int iCenterDstW, int iCenterDstH, int iSrcY)
		{
			int iOfsX;
			int iOfsY;

			// left part
			if (iLeftW > 0)
			{
				iOfsY = iMinY - iTransparentBorder;
				iOfsX = iMinX - iTransparentBorder;
				pCanvas.blend(pImage, 0, iSrcY, iLeftW, iTopH, iOfsX, iOfsY, iLeftW, iTopH,
					iBlend);
				if (iCenterDstH > 0)
				{
					iOfsY += iSliceTop;
					pCanvas.blend(pImage, 0, iSrcY + iTopH, iLeftW, iCenterSrcH, iOfsX, iOfsY, iLeftW,
						iCenterDstH, iBlend);
				}
				pCanvas.blend(pImage, 0, iSrcY + iTopH + iCenterSrcH, iLeftW, iBottomH, iOfsX,
					iOfsY + iCenterDstH, iLeftW, iBottomH, iBlend);
			}
			// middle part
			if (iCenterDstW > 0)
			{
				iOfsY = iMinY - iTransparentBorder;
				iOfsX = iMinX + iLeftW - iTransparentBorder;
				pCanvas.blend(pImage, iSliceLeft, iSrcY, iCenterSrcW, iTopH, iOfsX, iOfsY, iCenterDstW,
					iTopH, iBlend);
				if (iCenterDstH > 0)
				{
					iOfsY += iSliceTop;
					pCanvas.blend(pImage, iSliceLeft, iSrcY + iTopH, iCenterSrcW, iCenterSrcH, iOfsX, iOfsY,
						iCenterDstW, iCenterDstH, iBlend);
				}
				pCanvas.blend(pImage, iSliceLeft, iSrcY + iTopH + iCenterSrcH, iCenterSrcW, iBottomH, iOfsX,
					iOfsY + iCenterDstH, iCenterDstW, iBottomH, iBlend);
			}
			// right part
			if (iRightW > 0)
			{
				iOfsY = iMinY - iTransparentBorder;
				iOfsX = iMinX + iLeftW + iCenterDstW - iTransparentBorder;
				// The right column is always taken from the image's right edge, whatever the
				// center width.
				pCanvas.blend(pImage, pImage.width - iRightW, iSrcY, iRightW, iTopH, iOfsX, iOfsY, iRightW,
					iTopH, iBlend);
				if (iCenterDstH > 0)
				{
					iOfsY += iSliceTop;
					pCanvas.blend(pImage, pImage.width - iRightW, iSrcY + iTopH, iRightW, iCenterSrcH, iOfsX,
						iOfsY, iRightW, iCenterDstH, iBlend);
				}
				pCanvas.blend(pImage, pImage.width - iRightW, iSrcY + iTopH + iCenterSrcH, iRightW, iBottomH,
					iOfsX, iOfsY + iCenterDstH, iRightW, iBottomH, iBlend);
			}
		}

		void drawImageAsButton(GWidget widget, int iState) {
			if (widget != null) {
				drawImageAsButton(widget.Left, widget.Top, widget.Right, widget.Bottom, iState);
			}
		}

		/**
		 * Buttons stretch only horizontally: the frame's own height h is drawn and iMaxY is not
		 * used. Without an image the glyph picked by iStateCount is drawn instead.
		 */
		void drawImageAsButton(int iMinX, int iMinY, int iMaxX, int iMaxY, int iState)
		{
			if (pImage == null) {
				drawWithoutImage(iMinX, iMinY, iMaxX, iMaxY, iState);
				return;
			}
			int w = iMaxX - iMinX;
			int h = getImageStateHeight();
			int srcW = pImage.width - iSliceLeft - iSliceRight;
			// Both caps overhang the bounds by iTransparentBorder. E.g. width 100, slices 10 and
			// 10, border 2: 100 - 8 - 8 = 84 px of stretched center.
			int dstW = w - (iSliceLeft - iTransparentBorder) - (iSliceRight - iTransparentBorder);
			// Frames are stacked vertically, each h high, and the state picks which frame the
			// source rows come from.
			int iOfs = getImageStateOffset(iState) * h;

			// Only images with fewer than three states are dimmed by tint when disabled. Others
			// show their frame as is.
			boolean bDisabled = iStateCount < 3 && checkStatus(iState, 1);
			if (bDisabled)
			{
				pCanvas.tint(255, 64);
			}

			if ( dstW > 0)
			{
				pCanvas.blend(pImage, iSliceLeft, iOfs, srcW, h, iMinX + iSliceLeft - iTransparentBorder,
					iMinY - iTransparentBorder, dstW, h, BLEND);
			}
			else
			{
				// Zero keeps the right cap directly after the left one when the button is narrower
				// than its caps.
				dstW = 0;
			}

			if (iMaxX > iMinX)
			{
				// Caps are clamped to half the width plus the border, so on narrow buttons the
				// left and right caps meet instead of overlapping.
				int iBorderLen = PApplet.ceil(w / 2.0F) + iTransparentBorder;
				int iBorderRight = iSliceRight > iBorderLen ? iBorderLen : iSliceRight;
				int iBorderLeft = iSliceLeft > iBorderLen ? iBorderLen : iSliceLeft;

				if (iBorderLeft > 0)
				{
					pCanvas.blend(pImage, 0, iOfs, iBorderLeft, h, iMinX - iTransparentBorder,
						iMinY - iTransparentBorder, iBorderLeft, h, BLEND);
				}
				if (iBorderRight > 0)
				{
					pCanvas.blend(pImage, pImage.width - iBorderRight, iOfs, iBorderRight, h,
						iMinX + iBorderLeft + dstW - iTransparentBorder, iMinY - iTransparentBorder, iBorderRight, h,
						BLEND);
				}
			}
			if (bDisabled)
			{
				// Tint persists on the canvas; without this, later drawing would stay translucent.
				pCanvas.noTint();
			}
		}

		void drawImageAsTab(GWidget widget, int iState, int iMode) {
			if (widget != null) {
				drawImageAsTab(widget.Left, widget.Top, widget.Right, widget.Bottom, iState, iMode);
			}
		}

		   /**
		    * Tabs stretch in both directions. iMode picks the caps: 3 draws only the left cap, 5
		    * only the right cap, and any other value neither. Edge lines stand in for the missing
		    * caps. Without an image nothing is drawn, unlike buttons, which fall back to a glyph.
		    */
		   void drawImageAsTab(int iMinX, int iMinY, int iMaxX, int iMaxY, int iState, int iMode)
		   {
		     if (pImage == null || iMaxX < iMinX || iMaxY < iMinY) return;

		     int h = getImageStateHeight();
		     int iOfs = getImageStateOffset(iState) * h;

		     int w = iMaxX - iMinX;
		     // Each cap is limited to half the extent plus the border, so opposite caps never
		     // overlap. E.g. height 15 with border 2 gives ceil(7.5) + 2 = 10, so a 12 px top
		     // slice shrinks to 10.
		     int iBorderLen = PApplet.ceil((iMaxY - iMinY) / 2.0F) + iTransparentBorder;
		     int iBorderBottom = iSliceBottom > iBorderLen ? iBorderLen : iSliceBottom;
		     int iBorderTop = iSliceTop > iBorderLen ? iBorderLen : iSliceTop;

		     iBorderLen = PApplet.ceil((iMaxX - iMinX) / 2.0F) + iTransparentBorder;
		     int iBorderRight = iSliceRight > iBorderLen ? iBorderLen : iSliceRight;
		     int iBorderLeft = iSliceLeft > iBorderLen ? iBorderLen : iSliceLeft;

		     int srcW = pImage.width - iBorderLeft - iBorderRight;
		     int srcH = h - iBorderTop - iBorderBottom;
		     // The middle fills what the caps leave, and each cap overhangs by the transparent
		     // border. E.g. height 30, top and bottom 8, border 2: 30 - 6 - 6 = 18.
		     int dstH = iMaxY - iMinY - (iBorderTop - iTransparentBorder) - (iBorderBottom - iTransparentBorder);
		     if (dstH < 0) dstH = 0;

		     boolean bDisabled = iStateCount < 3 && checkStatus(iState, 1);
		     if (bDisabled)
		     {
		       pCanvas.tint(255, 64);
		     }

		     if (iMode == 3)
		     {
		       int dstW = w - (iBorderLeft - iTransparentBorder);
		       if (dstW < 0) dstW = 0;
		       drawImagesSlices(iMinX, iMinY, iBorderLeft, 0, iBorderTop, iBorderBottom, srcW, srcH, dstW, dstH, iOfs);
		       // The right-edge line is drawn only for a positive width.
		       if (iMaxX > iMinX)
		       {
		         // draw decoration
		         pCanvas.stroke(DefaultColours.ColorLowered);
			     pCanvas.line(iMaxX, iMinY + iTransparentBorder, iMaxX, iMaxY - iTransparentBorder);
		       }
		     }
		     else if (iMode == 5)
		     {
		       int dstW = w - (iBorderRight - iTransparentBorder);
		       if (dstW < 0) dstW = 0;
		       // Adding the border here cancels the shift inside drawImagesSlices, so without a
		       // left cap the middle starts exactly at iMinX.
		       drawImagesSlices(iMinX + iTransparentBorder, iMinY,
		                 0, iBorderRight, iBorderTop, iBorderBottom, srcW, srcH, dstW, dstH, iOfs);
		       // draw decoration
		       pCanvas.stroke(DefaultColours.ColorLowered);
		       pCanvas.line(iMinX, iMinY + iTransparentBorder, iMinX, iMaxY - iTransparentBorder);
		       pCanvas.stroke(DefaultColours.ColorRaised);
		       pCanvas.line(iMinX+1, iMinY+iTransparentBorder+1, iMinX+1, iMaxY - iTransparentBorder);
		     }
		     else
		     {
		       int dstW = w;
		       if (dstW < 0) dstW = 0;
		       drawImagesSlices(iMinX + iTransparentBorder, iMinY,
		                 0, 0, iBorderTop, iBorderBottom, srcW, srcH, dstW, dstH, iOfs);
		       // draw decoration
		       pCanvas.stroke(DefaultColours.ColorRaised);
		       pCanvas.line(iMinX + 1, iMinY + iTransparentBorder + 1, iMinX + 1, iMaxY - iTransparentBorder);
		       pCanvas.stroke(DefaultColours.ColorLowered);
		       pCanvas.line(iMinX, iMinY + iTransparentBorder, iMinX, iMaxY - iTransparentBorder);
		       pCanvas.line(iMaxX, iMinY + iTransparentBorder, iMaxX, iMaxY - iTransparentBorder);
		     }

		     if (bDisabled)
		     {
		       pCanvas.noTint();
		     }
		   }
	}

}
