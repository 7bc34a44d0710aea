import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

public class libGui implements PConstants
{
  public InterfaceColours DefaultColours = new InterfaceColours();
  protected PApplet pApplet = null;
  protected PGraphics pCanvas = null;
  /**
   * Static, so it tracks the font last made current on the canvas across every GBitmapText
   * instance.
   */
  protected static PFont pActiveFont = null;

  public class GBitmapText
  {
    private int iFontSize=10;
    private PFont pFontMain = null;
    
    public void setFont(PFont bFont, int size)
    {
      pFontMain = bFont;
      iFontSize = size;
    }

    public void setFont(PFont mainFont, PFont boldFont, int size)
    {
      pFontMain = mainFont;
      pFontBold = boldFont;
      iFontSize = size;
    }

    public PFont getFont()
    {
      return pFontMain;
    }

    private PFont pFontBold = null;
    public void setBoldFont(PFont bFont)
    {
      pFontBold = bFont;
    }

    public PFont getBoldFont()
    {
      return pFontBold;
    }

    private int iFontOffsetY = 0;
    public void setFontOffset(int off)
    {
      iFontOffsetY = off;
    }

    public int getFontOffset()
    {
      return iFontOffsetY;
    }
    
    public boolean isActive()
    {
      if (pActiveFont == pFontMain)
      {
        return true;
      }
      return false;
    }
    
    /**
     * This always re-applies the main font and TOP/LEFT alignment, so it also ends any bold font
     * set by formatText.
     */
    public boolean checkActive()
    {
      return setActive(iFontSize);
    }

    public boolean setActive()
    {
      return setActive(iFontSize);
    }

    public boolean setActive(int size)
    {
      // Without a main font the canvas is left unchanged and false is returned.
      if (pFontMain != null)
      {
        pCanvas.textFont(pFontMain, size);
        // All drawing code here positions text by its top-left corner.
        pCanvas.textAlign(LEFT, TOP);

        pActiveFont = pFontMain;

        return true;
      }
      return false;
    }

    public GBitmapText()
    {
    }

    public GBitmapText(PFont bFont, PFont bBoldFont, int size)
    {
      iFontSize = size;
      pFontMain = bFont;
      pFontBold = bBoldFont;
    }

    public GBitmapText(String fontFile, String boldFontFile, int fontHeight, int heightOffset)
    {
      loadFont(fontFile, boldFontFile, fontHeight, heightOffset);
    }

    public boolean loadFont(String fontNormal, String fontBold, int fontHeight, int heightOffset)
    {
      // On failure pFontMain is left null, while size, line height and offset keep their old
      // values.
      pFontMain = pApplet.loadFont(fontNormal);
      if (pFontMain != null)
      {
        iLineHeight = fontHeight;
        iFontOffsetY = heightOffset;

        iFontSize = fontHeight;

        // fontBold must not be null; an empty string means no bold font. A failed bold load still
        // returns true and leaves pFontBold null.
        if (fontBold.length() > 0)
        {
          pFontBold = pApplet.loadFont(fontBold);
          if (pFontBold == null)
          {
            PApplet.println("ERROR: Invalid bold font file \"" + fontBold + "\" in GBitmapText(().");
          }
        }
        return true;
      } else
      {
        PApplet.println("ERROR: Invalid font file \"" + fontNormal + "\" in GBitmapText(().");
      }
      return false;
    }
    
    public boolean createFont(String fontNormal, String fontBold, int fontHeight, int heightOffset)
    {
      pFontMain = pApplet.createFont(fontNormal, fontHeight, false);
      if (pFontMain != null)
      {
        iLineHeight = fontHeight;
        iFontOffsetY = heightOffset;

        iFontSize = fontHeight;

        if (fontBold.length() > 0)
        {
          pFontBold = pApplet.createFont(fontBold, fontHeight, false);
          if (pFontBold == null)
          {
            PApplet.println("ERROR: Invalid bold font definition \"" + fontBold + "\" in GBitmapText.createFont().");
          }
        }
        return true;
      } else
      {
        PApplet.println("ERROR: Invalid font definition \"" + fontNormal + "\" in GBitmapText.createFont().");
      }
      return false;
    }

    private int iLastColour = 0;
    private int iColour = 0;

    public void setColor(int colour)
    {
      iColour = transparentColor(colour, 255);
    }

    public void pushColor()
    {
      // A single slot, not a stack, so a second push overwrites the first.
      iLastColour = iColour;
    }

    public void popColor()
    {
      iColour = iLastColour;
    }

    public int iLineHeight = 10;
    
    public void setHeight(int newHeight)
    {
      iLineHeight = newHeight;
    }
    
    public int getHeight()
    {
      // Four pixels of spacing are added to every line; all line advances here use this value.
      return iLineHeight+4;
    }
    
    public int getWidth(String text)
    {
      checkActive();
      return (int)pCanvas.textWidth(text);
    }

    public int getHeight(String text)
    {
      int h = getHeight();
      // Java's split drops trailing empty strings, so "a\n\n" counts as one line. With iLineHeight
      // 10, three lines give 3*14 = 42.
      String txt[] = text.split("\r\n|\r|\n");
      
      return txt.length>1 ? txt.length*h : h;
    }

    public int getLineWidth(String text)
    {
      int maxWidth = 0;
      int j;
      String txt[] = text.split("\r\n|\r|\n");

      for (int i=0; i<txt.length; i++)
      {
        if ((j = getWidth(txt[i]))>maxWidth)
        {
          maxWidth = j;
        }
      }

      return maxWidth;
    }

    public void helpHint(String txt, int msx, int msy, int fillcol, int txtcol, int dir)
    {
      int pos = 0;
      int pv[] = new int[14];
      int shd = 3;
      int h, w, y, iter;

      pCanvas.pushStyle();
      // box height
      h = getHeight(txt)+4;
      // box width
      w = getLineWidth(txt)+8;
      
      iter = 8;
      y = 6;

      int left, top, right, bottom;
      
      // pv holds seven x,y vertices: the box plus a notch whose tip sits on (msx, msy) and whose
      // base is 2*iter wide. One line at iLineHeight 10 gives h 18, so above a point at (100, 50)
      // the box spans y 24 to 42 and the notch base runs from x 92 to 108.
      if (dir==102) // hint above the point
      {
        left = msx-w/2;
        top = msy-iter-h;
        // The right edge leaves room for the shd-pixel shadow, and the left edge stays at 1 or
        // more.
        if (left+w>pCanvas.width-shd)
        {
          left = pCanvas.width-w-shd;
        }
        if (left<=0)
        {
          left = 1;
        }

        right = left+w;
        bottom = top+h;

        pv[pos++] = left;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = bottom;
        pv[pos++] = msx+iter;
        pv[pos++] = bottom;
        pv[pos++] = msx;
        pv[pos++] = msy;
        pv[pos++] = msx-iter;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = bottom;

        drawShadowPolygon(pv, fillcol, fillcol, shd);
      } else if (dir==101) // hint below the point
      {
        left = msx-w/2;
        top = msy+iter;
        if (left+w>pCanvas.width-shd)
        {
          left = pCanvas.width-w-shd;
        }
        if (left<=0)
        {
          left = 1;
        }

        right = left+w;
        bottom = top+h;

        pv[pos++] = left;
        pv[pos++] = top;
        pv[pos++] = msx-iter;
        pv[pos++] = top;
        pv[pos++] = msx;
        pv[pos++] = msy;
        pv[pos++] = msx+iter;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = bottom;

        drawShadowPolygon(pv, fillcol, fillcol, shd);
      } else if (dir==37)  // hint right of the point
      {
        // Side pointers use y rather than iter for the notch half-height, so the notch base is 12
        // pixels tall.
        left = msx+iter;
        top = msy-h/2;
        if (top+h>pCanvas.height-shd)
        {
          top = pCanvas.height-h-shd;
        }
        if (top<=0)
        {
          top = 1;
        }

        right = left+w;
        bottom = top+h;

        pv[pos++] = right;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = msy+y;
        pv[pos++] = msx;
        pv[pos++] = msy;
        pv[pos++] = left;
        pv[pos++] = msy-y;
        pv[pos++] = left;
        pv[pos++] = top;

        drawShadowPolygon(pv, fillcol, fillcol, shd);
      } else if (dir==39)  // hint left of the point
      {
        left = msx-iter-w;
        top = msy-h/2;
        if (top+h>pCanvas.height-shd)
        {
          top = pCanvas.height-h-shd;
        }
        if (top<=0)
        {
          top = 1;
        }
        right = left+w;
        bottom = top+h;

       pv[pos++] = left;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = msy-y;
        pv[pos++] = msx;
        pv[pos++] = msy;
        pv[pos++] = right;
        pv[pos++] = msy+y;
        pv[pos++] = right;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = bottom;

        drawShadowPolygon(pv, fillcol, fillcol, shd);
      } else
      {
        left = msx-w/2;
        if (left+w>=pCanvas.width)
        {
          left = pCanvas.width-w-1;
        }
        if (left<=0)
        {
          left = 1;
        }
        top = msy-h/2;
        if (top+h>=pCanvas.height)
        {
          top = pCanvas.height-h-1;
        }
        if (top<=0)
        {
          top = 1;
        }

        drawStyledRect(left, top, w, h, fillcol, fillcol, 2, shd);
      }

      setColor(txtcol);
      alignText(txt, left+4, top+2, LEFT, TOP);
      pCanvas.popStyle();
    }

    public void rectText(String txt, int offx, int offy, int width, int height, int fill, int stroke, int txtcol, int dir, int method)
    {
      int x;
      String txtd[] = txt.split("\r\n|\r|\n");

      // A width below 4 or a height below one line height means the box is sized from the text.
      if (width<4)
      {
        width=getLineWidth(txt)+8;
      }
      if (height<iLineHeight)
      {
        height=txtd.length*iLineHeight+4;
      }

      // The shift keeps the text anchor at the caller's offx. With offx 200, width 60 and dir 39,
      // the box spans 144 to 204 and the text's right edge lands at 200.
      if (dir==39)      // restore offx to left edge minus padding
      {
        offx-=width-4;
      } else if (dir==3)  // restore offx to centre minus padding
      {
        offx-=width/2;
      } else                        // restore offx to left minus padding
      {
        offx-=4;
      }

      drawStyledRect(offx, offy, width, height, fill, stroke, 2, method);

      if (dir==39)
      {
        x = offx+width-4;
      } else if (dir==3)
      {
        x = offx+width/2;
      } else
      {
        x = offx+4;
      }

      setColor(txtcol);
      alignText(txt, x, offy+2, dir, TOP);
    }

    public void alignText(String txt, int x1, int y1, int x2, int y2, int dirx, int diry)
    {
      int x, y;

      x = x1;
      y = (y1+y2)/2;

      // dirx and diry take the PConstants values LEFT 37, RIGHT 39, CENTER 3, TOP 101 and BOTTOM
      // 102. Any other diry keeps the vertical midpoint.
      if (dirx==39)
      {
        x = x2;
      } else if (dirx==3)
      {
        x = (x1+x2)/2;
      }
      if (diry==102)
      {
        y = y2;
      } else if (diry==101)
      {
        y = y1;
      }

      alignText(txt, x, y, dirx, diry);
    }

    public void alignText(String txt, int x, int y, int dirx, int diry)
    {
      int xptr;
      int h = getHeight(txt);

      checkActive();

      // An iColour of 0 means unset and falls back to DefaultColours.TextNormal, so the value 0
      // itself is never drawn.
      pCanvas.fill(iColour==0 ? DefaultColours.TextNormal : iColour);

      String txtd[] = txt.split("\r\n|\r|\n");

      // y is the top edge for TOP. BOTTOM and CENTER shift it up by the full or half block height,
      // so the block ends at y or is centred on it.
      if (diry==102)
      {
        y-=h;
      } else if (diry==3)
      {
        y-=h/2;
      }

      for (int i=0; i<txtd.length; i++)
      {
        if (dirx==39)
        {
          xptr = -getWidth(txtd[i]);
        } else if (dirx==3)
        {
          xptr = -getWidth(txtd[i])/2;
        } else
        {
          xptr = 0;
        }
        // Each line is shifted down by iFontOffsetY, while y advances by the full getHeight().
        pCanvas.text(txtd[i], x+xptr, y+iFontOffsetY);
        y+=getHeight();
      }
    }
    
    public void formatText(String txt, int x, int y, int tab, int just, boolean justTxt)
    {
      String lines[];
      int xptr;
      boolean bBold = false;
      
      // A tab width below 1 would make the stop arithmetic divide by zero, so 32 is used instead.
      if (tab<1)
      {
        tab=32;
      }
      
      checkActive();

      pCanvas.fill(iColour==0 ? DefaultColours.TextNormal : iColour);
      
      lines = txt.split("\r\n|\r|\n");

      // Justified mode needs a target width over 20 pixels, and it ignores tab stops and '\b' bold
      // toggles.
      if (justTxt && just>20)
      {
        int spaces;
        float f, dx, nx;
        float txtWidth;
        String newTxt;

        f = 2;
        for (int i=0; i<lines.length; i++)
        {
          newTxt = lines[i].trim();
          txtWidth = pCanvas.textWidth(newTxt);
          // The extra third of a line height is added to an int y and truncated, so a getHeight()
          // of 14 adds 4 when y starts whole.
          if (txtWidth>just || (!newTxt.isEmpty() && newTxt.charAt(newTxt.length()-1)=='.'))
          {
            // over-long line or end of paragraph: no spreading, extra gap below
            pCanvas.text(lines[i], x, y);
            y += getHeight()/3.0f;
          } else
          {
            String txtArray[] = lines[i].split(" |\t");
            spaces = txtArray.length-1;
            // Gaps split the leftover width evenly between the words. A just of 200, a line width
            // of 170 and four words give dx 10.
            if (spaces >= 1)
            {
              // spread the words across the full width
              dx = (just-txtWidth)/((float)txtArray.length-1);
              nx = 0;
              for (int ii=0; ii<txtArray.length; ii++)
              {
                pCanvas.text(txtArray[ii], (int)((float)x+nx), y);
                nx += pCanvas.textWidth(txtArray[ii])+dx;
              }
            } else
            {
              pCanvas.text(lines[i], x, y);
            }
          }
          y += getHeight();
        }
        return;
      }
      
      for (int i=0; i<lines.length; i++)
      {
        int s, e;

        xptr = 0;
        s = 0;      
        e = lines[i].length();

        for (int ii=0; ii<e; ii++)
        {
          if (lines[i].charAt(ii)=='\t' ||
            lines[i].charAt(ii)=='\b')
          {
            if (ii>s)
            {
              String part = lines[i].substring(s, ii);

              pCanvas.text(part, x+xptr, y);
              xptr += pCanvas.textWidth(part);
            }

            if (lines[i].charAt(ii)=='\t')
            {
              // Integer tab stops always advance. With tab 32, xptr 40 becomes 64 and xptr 64
              // becomes 96.
              xptr=(xptr/tab+1)*tab;
            } else if (lines[i].charAt(ii)=='\b')
            {
              // '\b' toggles the bold font
              if (pFontBold!=null)
              {
                // The toggle only applies when a bold font is loaded, and its state carries over
                // to later lines of the same call.
                bBold = !bBold;
                if (bBold)
                {
                  pCanvas.textFont(pFontBold, iFontSize);
                } else
                {
                  if (pFontMain!=null)
                  {
                    pCanvas.textFont(pFontMain, iFontSize);
                  }
                }              
              }
            }

            s = ii+1;
          }
        }
        if (e>s)
        {
          String part = lines[i].substring(s, e);

          pCanvas.text(part, x+xptr, y);
        }
        y+=getHeight();
      }
    }
  }

  public class GBackground
  {
    public GStateImage pImage = null;

    public int iStretchMode = 1;
    public int iFillColor = 0;
    public int iStrokeColor = 0;
    public int iStrokeWeight = 1;
    
    public boolean bShowRect = true;
    public int iRectStyle = 0;
    public int iRectValue = 0;
    
    public GBackground()
    {
    }

    public GBackground(GStateImage img, int style)
    {
      setImage(img, style);
    }

    public GBackground(int fill, int stroke, int weight)
    {
      setColors(fill, stroke, weight);
    }

    public GBackground(int fill, int stroke, int weight, int style, int height)
    {
      setColors(fill, stroke, weight, style, height);
    }
    
    public void remove()
    {
      if (pImage!=null)
      {
        // copyFrom shares this GStateImage by reference, so other backgrounds holding it lose
        // their image too.
        pImage.remove();
        pImage = null;
      }
    }

    public void setColors(int fill, int stroke, int weight)
    {
      iStrokeWeight = constrainValues(weight,0,9);
      iStrokeColor = stroke;
      iFillColor = fill;

      // setColors and setStyle always re-enable the rectangle, even while an image is set.
      bShowRect = true;
    }
    
    public void setColors(int fill, int stroke, int weight, int style, int height)
    {
      setColors(fill, stroke, weight);
      setStyle(style, height);
    }
    
    public void setStyle(int style, int height)
    {
      iRectStyle = style;
      iRectValue = height;
      
      bShowRect = true;
    }
    
    public void copyFrom(GBackground back)
    {
      if (back!=null)
      {
        bShowRect = back.bShowRect;
        // setImage recomputes bShowRect from whether the image is null, replacing the value copied
        // just above.
        setImage(back.pImage, back.iStretchMode);
  
        iFillColor = back.iFillColor;
        iStrokeColor = back.iStrokeColor;
        iStrokeWeight = back.iStrokeWeight;
        iRectStyle = back.iRectStyle;
        iRectValue = back.iRectValue;
      }
    }

    public void setImage(GStateImage img, int style)
    {
      pImage = img;
      bShowRect = img==null;
      // A negative style keeps the current stretch mode. A non-null image hides the rectangle.
      if (style>=0)
      {
        iStretchMode = style;
      }
    }

    public GStateImage getBkgndImage()
    {
      return pImage;
    }

    protected int getFillColor(int state)
    {
      return DefaultColours.getBackgroundColor(state, iFillColor);
    }

    protected int getBorderColor(int state)
    {
      return DefaultColours.getBorderColor(state, iStrokeColor);
    }

    protected void drawImage(GWidget pWidget, int state)
    {
      if (pImage!=null)
      {
        pImage.drawImageAsBackground(iStretchMode, pWidget, state);
      }
    }

    protected void drawRect(int left, int top, int right, int bottom, int state)
    {
      // A weight of 0 draws no border.
      if (iStrokeWeight > 0)
      {
        pCanvas.stroke(getBorderColor(state));
        pCanvas.strokeWeight(iStrokeWeight);
      } else
      {
        pCanvas.noStroke();
      }

      int rednder = iRectValue;
      if (iRectStyle==3)
      {
        // pressed states (5, 4) invert the step
        if (checkEitherStatus(state, 5, 4))
        {
          // For states 5 and 4, an iRectValue of 0 or 1 takes the fill of state 3. The step also
          // flips: a positive value becomes 0, and zero or a negative value becomes 1.
          if (iRectValue<=1 && iRectValue>=0)
          {
            pCanvas.fill(getFillColor(3));
          } else
          {
            pCanvas.fill(getFillColor(state));
          }
          
          if (iRectValue>0)
          {
            rednder = 0;
          } else
          {
            rednder = 1;
          }
        } else
        {
          pCanvas.fill(getFillColor(state));
        }
      } else
      {
        pCanvas.fill(getFillColor(state));
      }

      int h = bottom-top;
      int w = right-left;
      drawStyledRect(left, top, w, h, 0, 0, iRectStyle, rednder);
    }

    protected void draw(int left, int top, int right, int bottom, int state)
    {
      if (bShowRect)
      {
        drawRect(left, top, right, bottom, state);
      }
      if (pImage!=null)
      {
        pImage.drawImageAsPanel(left, top, right, bottom, state);
      }
    }

    protected void draw(GWidget pWidget, int state)
    {
      // A null widget draws nothing.
      if (pWidget!=null)
      {
        if (bShowRect)
        {
          drawRect(pWidget.Left, pWidget.Top, pWidget.Right, pWidget.Bottom, state);
        }
        if (pImage!=null)
        {
          drawImage(pWidget, state);
        }
      }
    }
  }
  //------------------------------------------------------------------------------

// GStateImage contains one image with one or more sub-images, one for
//   each state, stacked along the Y axis

  public class GStateImage
  {
    public PImage pImage = null;
    public int iBlend = BLEND;
    public int iTransparentBorder = 0;
    public int iStateCount = 0;
    
    protected int iSliceTop = 0;
    protected int iSliceLeft = 0;
    protected int iSliceBottom = 0;
    protected int iSliceRight = 0;
    
    public GStateImage(int states)
    {
      iStateCount = states;
    }

    public GStateImage(PImage img, int states, int border)
    {
      this(img, states, border, BLEND);
    }
    
    public GStateImage(PImage img, int states, int border, int pBlend)
    {
      setImage(img, states, border);
      iBlend = pBlend;
    }
    
    public GStateImage(String imgFile, int states, int border)
    {
      this(pApplet.loadImage(imgFile), states, border, BLEND);
    }
    
    public void remove()
    {
      pImage = null;
    }
    
    public PImage getImage()
    {
      return pImage;
    }
    
    public int getTransparentBorder()
    {
      return iTransparentBorder;
    }
    
    public int getStateCount()
    {
      return iStateCount;
    }
    
    /**
     * Without an image, both dimensions fall back to the size implied by the state count.
     */
    int Height()
    {
      if (pImage!=null)
      {
        return pImage.height;
      } else
      {
        return getDrawnImageSize();
      }
    }
    
    int Width()
    {
      if (pImage!=null)
      {
        return pImage.width;
      } else
      {
        return getDrawnImageSize();
      }
    }

    public int getVisibleImageHeight()
    {
      if (iStateCount>1 && pImage!=null)
      {
        // Each state row loses the transparent border at both ends, so a 100-pixel image with four
        // states and border 2 leaves 21.
        return Height()/iStateCount - 2*iTransparentBorder;
      } else
      {
        return Height() - 2*iTransparentBorder;
      }
    }
    
    void copyFrom(GStateImage from)
    {
      pImage = from.pImage;
      iBlend = from.iBlend;
      iTransparentBorder = from.iTransparentBorder;
      iStateCount = from.iStateCount;
      
      iSliceTop = from.iSliceTop;
      iSliceLeft = from.iSliceLeft;
      iSliceBottom = from.iSliceBottom;
      iSliceRight = from.iSliceRight;
    }
    
    void setImage(PImage img, int states, int border)
    {
      int h,w;

      iStateCount = states;
      iTransparentBorder = border;
      
      pImage = img;
      if (pImage!=null)
      {
        w = pImage.width;
        if (iStateCount>1)
        {
          h = pImage.height/iStateCount;
        } else
        {
          h = pImage.height;
        }

      } else
      {
        w = h = 12;
      }
      
      // Slice margins are a third of one state's size. A 90x60 image with three states has
      // 20-pixel rows, giving top and bottom 6 and left and right 30. Without an image, 12x12
      // gives 4 on every side.
      iSliceTop = iSliceBottom = h/3;
      iSliceLeft = iSliceRight = w/3;
    }

    void setImage(String rsrc, int states, int border)
    {
      setImage(pApplet.loadImage(rsrc), states, border);
    }
    
    void setBlend(int blend)
    {
      iBlend = blend;
    }
    
    int getBlend()
    {
      return iBlend;
    }
    
    public int getStateFrom(boolean enable, boolean pointer, boolean pressed)
    {
      // Disabled wins over pointer and pressed; state 4 is the pointer without a press.
      if (!enable)
      {
        return 1; // disabled
      }
      
      if (pointer)
      {
        if (pressed)
        {
          return 5;
        } else
        {
          return 4;
        }
      } else
      {
        if (pressed)
        {
          return 3;
        } else
        {
          return 0; // normal
        }
      }
    }
    
    protected int getImageStateHeight()
    {
      if (pImage!=null)
      {
        if (iStateCount>1)
        {
          return pImage.height/iStateCount;
        } else
        {
          return pImage.height;
        }
      } else
      {
        return getDrawnImageSize();
      }
      
    }
    
    protected int getImageStateOffset(int state)
    {
      if (iStateCount<2)
      {
        return 0;
      }
      
      // Rows by state count: with four or more, normal is 0, pressed 1, pointer 2 and disabled 3.
      // With three, pointer and pressed share 1 and disabled is 2. With two, a disabled state
      // falls through to row 0.
      if (checkStatus(state, 1))
      {
        if (iStateCount>3)
        {
          return 3;
        } else if (iStateCount>2)
        {
          return 2;
        } 
      } else if (checkEitherStatus(state, 5, 4))
      {
        if (iStateCount>3)
        {
          return 2;
        }
        return 1;
      } else if (checkStatus(state, 3))
      {
        return 1;
      }
      return 0;
    }
    
    void drawImageAsBackground(int align, GWidget pWidget, int status)
    {
      switch(align)
      {
        case 0:
          // Shifting by the border puts the transparent margin outside the widget's corner. An
          // unknown align draws nothing.
          draw(status, pWidget.Left-iTransparentBorder, pWidget.Top-iTransparentBorder, LEFT, TOP);
          break;
        case 1:
          drawImageAsPanel(pWidget, status);
          break;
        case 2:
          drawImageAsButton(pWidget, status);
          break;
        case 3:
        case 4:
        case 5:
          drawImageAsTab(pWidget, status, align);
          break;
        default:
          break;
      }
    }
    
    protected int getDrawnImageSize()
    {
      // These sizes stand in for the image's dimensions when no image is set.
      switch(iStateCount)
      {
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 3:  // three state image
          return 20;
        case 24:
        case 25:
        case 26:
        case 4:
          return 15;
        default:
          return 12;
      }
    }
  }
}
