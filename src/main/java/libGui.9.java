import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;

/**
  Advanced GUI library for the Processing API.<br>
*/
public class libGui implements PConstants {
   /** Instance of GEventManager used to handle Processing Pointer/Key events */
   protected GEventManager pUserEvent = null;

   /**
     Instance of default colours for all basic interface drawing functions
   */
   public InterfaceColours DefaultColours = new InterfaceColours();	//!< Interface colours used with new widget instances


   //BitmapTextfont for all small caption text in user interface
   public GBitmapText pTextSmall = new GBitmapText();

   protected PApplet pApplet = null;
   protected PGraphics pCanvas = null;
   protected boolean bFancyEffectsEnabled = true;		// Use fancy fade effects?

/** 
  Accessory class which automatically handles fade effects and a close button.
*/
   public class GOverlayPanel extends GSimplePanel {
      public boolean bShowCloseButton = true;
      public int iAlphaNormal = 160;
      public int iAlphaActive = 192;
      public int iFadeFrames = 8;
      public int iFadeValue = 0;
      protected boolean bMouseOverCloseButton = false;

      public GOverlayPanel() {
         super();
      }

      public GOverlayPanel(String sCaption) {
         super(sCaption);
      }

      public GOverlayPanel(String sCaption, int iColour, int iLeft, int iTop, int iRight, int iBottom) {
         super(sCaption, iColour, iLeft, iTop, iRight, iBottom);
         int iColourAlpha = (int)pApplet.alpha(iColour);
         // The fade range is derived from the colour's own alpha. Above 250 both alphas are fully
         // opaque and below 4 both are zero. From 4 to 160 the active alpha is 64 higher, so 100
         // gives 164. Above 160 it moves halfway to 255, so 200 gives 227.
         if(iColourAlpha > 250) {
            iAlphaActive = 255;
            iAlphaNormal = 255;
         }
         else if(iColourAlpha < 4) {
            iAlphaActive = 0;
            iAlphaNormal = 0;
         }
         else if(iColourAlpha <= 160) {
            iAlphaActive = iColourAlpha + 64;
            iAlphaNormal = iColourAlpha;
         }
         else {
            iAlphaActive = iColourAlpha + (int)((255 - iColourAlpha) * 0.5f);
            iAlphaNormal = iColourAlpha;
         }
      }
      
      public GOverlayPanel(String sCaption, GStateImage image, int iColour, int iAlphaNormalIn, int iAlphaActiveIn) {
         super(sCaption, image, iColour);
         setFadeRange(iAlphaNormalIn, iAlphaActiveIn);
      }
      
      public GOverlayPanel(String sCaption, GStateImage image, int iColour) {
         this(sCaption, image, iColour, 0, 0);
         showBackgroundRect(false);
      }
      
      public void setFadeRange(int iNormal, int iActive) {
         setFadeRange(iNormal, iActive, -1);
      }
      
      public void setFadeRange(int iNormal, int iActive, int iFrames) {
         iAlphaNormal = constrainValues(iNormal, 0, 255);
         iAlphaActive = constrainValues(iActive, 0, 255);
         // Passing a negative frame count leaves iFadeFrames unchanged. Otherwise it is clamped to
         // the range 0 to 20.
         if(iFrames >= 0) iFadeFrames = constrainValues(iFrames, 0, 20);
      }
      
      public void show(boolean bVisible) {
         bMouseOverCloseButton = false;
         setVisible(bVisible);
         setActive(false);
         // Resetting the fade makes the panel reappear at its normal alpha rather than partway
         // through a fade.
         iFadeValue = 0;
      }

      public void updateFade(boolean bActive) {
         if(bFancyEffectsEnabled && isEnabled() && isVisible()) {
            setActive(bActive);
            // Seeding the fade value with 1 makes the redraw below run, and drawBackground then
            // steps the value up toward iFadeFrames.
            if(isActive() && iFadeValue < 1) {
               iFadeValue = 1;
            }
            if(iFadeValue > 0) {
               redraw(iFadeFrames);
            }
         }
         else {
            // Disable state to be safe whenever not displaying the overlay
            setActive(false);
            iFadeValue = 0;
         }
      }

      public boolean mouseOverCloseButton() {
         int backgroundCornerRadius = getBackgroundCornerRadius();
         if(backgroundCornerRadius < 8) backgroundCornerRadius = 8;
         int iCloseX = Right - backgroundCornerRadius;
         int iCloseY = Top + backgroundCornerRadius;
         // The close button hit box is a 15 by 15 pixel square with strict bounds. It is centred
         // one corner radius in from the top right corner, and that radius is at least 8.
         if(pApplet.mouseX < iCloseX + 8 &&
            pApplet.mouseX > iCloseX - 8 &&
            pApplet.mouseY < iCloseY + 8 &&
            pApplet.mouseY > iCloseY - 8) {
            return true;
         }
         return false;
      }

      public void drawBackground() {
         if(pBackground != null) {
            float fAlpha = iAlphaNormal;
            // Update fade value and calculate alpha value for the new frame
            if(bFancyEffectsEnabled && iAlphaNormal != iAlphaActive && (isEnabled() || iFadeValue > 0)) {
               if(isActive()) {
                  if(iFadeValue < iFadeFrames) iFadeValue++;
               }
               else if(iFadeValue > 0) {
                  iFadeValue--;
               }
               // With 8 fade frames, a fade value of 4 gives a ratio of 0.5, so normal 160 and
               // active 192 blend to an alpha of 176.
               float fFadeRatio = iFadeValue / (float)iFadeFrames;
               fAlpha = ((1.0f - fFadeRatio) * iAlphaNormal) + (fFadeRatio * iAlphaActive);
               if(fAlpha > 255.0f) {
                  fAlpha = 255.0f;
               }
               if(fAlpha < 0.0f) {
                  fAlpha = 0.0f;
               }
            }
            else if(isActive()) {
               fAlpha = iAlphaActive;
            }
            // Draw background with custom border/fill colours
            if(pBackground.iStrokeWeight > 0) {
               pCanvas.strokeWeight(pBackground.iStrokeWeight);						
               pCanvas.stroke(pBackground.iStrokeColor);
            }
            else {
               pCanvas.noStroke();
            }
            // Near-opaque alpha keeps the fill colour unchanged. A mid alpha rebuilds the colour
            // with the faded alpha, and a near-zero alpha skips filling.
            if(fAlpha > 254) {
               pCanvas.fill(pBackground.iFillColor);
            }
            else if(fAlpha > 3) {
               pCanvas.fill(pApplet.color(pCanvas.red(pBackground.iFillColor), 
                             pCanvas.green(pBackground.iFillColor), pCanvas.blue(pBackground.iFillColor), fAlpha));						
            }
            else {
               pCanvas.noFill();
            }
            // Skip the rectangle entirely when it would have neither a border nor a visible fill.
            if(pBackground.iStrokeWeight > 0 || fAlpha > 3) {
               drawStyledRect(Left, Top, (Right - Left), (Bottom - Top), 0, 0, pBackground.iRectStyle, pBackground.iRectValue);
            }
            pBackground.drawImage(this, 0);
         }
      }

      public void drawCloseIcon() {
         // Draw close icon
         if(isActive() && bShowCloseButton) {
            int minimumCornerRadius = getMinimumCornerRadius();
            int backgroundFillColor = getBackgroundFillColor();
            pCanvas.strokeWeight(2);
            if(bMouseOverCloseButton) {
               // On very bright backgrounds the icon is mixed toward black, otherwise toward
               // white. Hovering mixes more strongly, 0.75 instead of 0.5.
               if(pCanvas.brightness(backgroundFillColor) > 225) {
                  pCanvas.stroke(mixColors(backgroundFillColor, pApplet.color(0), 0.75f));
               } 
               else {
                  pCanvas.stroke(mixColors(backgroundFillColor, pApplet.color(255), 0.75f));
               }
            }
            else {
               if(pCanvas.brightness(backgroundFillColor) > 225) {
                  pCanvas.stroke(mixColors(backgroundFillColor, pApplet.color(0), 0.5f));
               } 
               else {
                  pCanvas.stroke(mixColors(backgroundFillColor, pApplet.color(255), 0.5f));
               }
            }
            pCanvas.line((Right - minimumCornerRadius) - 3, (Top + minimumCornerRadius) + 3, 
                          (Right - minimumCornerRadius) + 3, (Top + minimumCornerRadius) - 3);
            pCanvas.line((Right - minimumCornerRadius) - 3, (Top + minimumCornerRadius) - 3, 
                          (Right - minimumCornerRadius) + 3, (Top + minimumCornerRadius) + 3);										
         }
      }

      public void draw() {
         // The style is pushed and popped so stroke and fill changes stay inside this panel.
         // Children are drawn afterwards with the outer style, on top of the panel.
         pCanvas.pushStyle();
         drawBackground();
         drawCloseIcon();
         drawCaption();
         pCanvas.popStyle();
         
         if(pChildren != null) {
            pChildren.draw();
         }
      }
      
      public boolean handlePointerEvent() {
         boolean bHandled = false;
         boolean mouseOverCloseButton = mouseOverCloseButton();
         // The close button is tested first so that the base panel cannot consume clicks meant for
         // it.
         if(!mouseOverCloseButton && super.handlePointerEvent()) {
            return true;
         }
         else {
            switch(pUserEvent.iPointerEvent) {
               case 501:
                  if(pUserEvent.getButton() == LEFT && mouseOverCloseButton) {
                     bMouseOverCloseButton = true;
                  }
                  bHandled = true;
                  break;
               case 502:
                  if(pUserEvent.getButton() == LEFT) {
                     bMouseOverCloseButton = mouseOverCloseButton;
                     if(bMouseOverCloseButton) {
                        // This toggles visibility: a hidden panel is shown and a visible one is
                        // hidden. The fade state is reset either way.
                        show(isHidden());
                        callbackEventHandler(this, 500);
                        redraw(0);								
                     }
                     bHandled = true;								
                  }
                  break;
               case 503:
                  if(!isActive()) {
                     bMouseOverCloseButton = false;
                  }
                  else if(isActive() && bMouseOverCloseButton != mouseOverCloseButton) {
                     bMouseOverCloseButton = mouseOverCloseButton();
                     redraw(0);
                  }
                  bHandled = mouseOver();
                  break;
               case 504:
               case 505:
                  callbackEventHandler(this, pUserEvent.iPointerEvent);
                  // The redraw must last the full fade length so the fade steps in drawBackground
                  // can run to completion. Without a fade range, one frame is enough.
                  if(iAlphaNormal != iAlphaActive) {
                     redraw(iFadeFrames);
                  }
                  else {									
                     redraw(0);
                  }
                  break;
            }
         }
         return bHandled;
      }

      public boolean handleKeyEvent() {
         // With a default modal item, this key code sends it event 500 instead of passing the key
         // to the children.
         if(pUserEvent.iKeyCode == 30 && pDefaultModalItem != null) {
            callbackEventHandler(pDefaultModalItem, 500);
            return true;
         }
         else if(pChildren != null) {
            return pChildren.processKeyEvent();
         }
         return false;
      }
   }//end inner class GOverlayPanel



/** 
  Instance of this class allows control of display and duration of information helper window, 
  primarily used as tooltip window for when mouse is hovering over any interactive widget.
*/
   public class GToolTip extends GWidget {
      public String sLabel = "";			//!< Caption text to display on tooltip window
      public Timer pTimer = null;		//!< The timer which controls how long tooltip information is visible to user
      public int idActiveWidget = -1;	//!< Id of the widget (if any) that currently has mouse focus
      public int iPadding = 4;			//!< Margin between caption text and window edges
      private int iCount = 0;			//!< Remaining/elapsed timer ticks for the current display phase

      public GToolTip() {
         super();
      }
      
      public GToolTip(String sLabel, int iColour) {
         super();
         this.sLabel = sLabel;
         pBackground = new GBackground(iColour, DefaultColours.BorderNormal, 1, 2, 4);
         setVisible(false);
         setEnabled(false);
         generateNewId();
         
         // Init timer which controls tooltip delayed display and automatic hiding
         pTimer = new Timer(500, new ActionListener() { 
            public void actionPerformed(ActionEvent event) {
               handleTimerTicks();
            } 
          });
         if(pTimer != null) pTimer.stop();
      }

      public GToolTip(String sLabel, GStateImage image) {
         this(sLabel, DefaultColours.BkgndDisabled);
         setBackgroundImage(image);
      }

      public void remove() {
         if(pTimer != null) pTimer.stop();
         // After remove, pTimer is null, so show, hide and activateTimer must not be called again.
         pTimer = null;
         super.remove();
      }

      public void setBackgroundImage(GStateImage image) {
         setBackgroundImage(image, 1);
      }

      public void clear(boolean bHide) {
         idActiveWidget = -1;
         if(bHide && isVisible()) hide();
         // if visible, enter post-display life
         if(isVisible()) {
            // A visible tooltip with no active widget lingers for 3 ticks, about 1.5 seconds,
            // before hiding.
            iCount = 3;
         }
         else {
            iCount = 0;
         }
      }
      
      public void show() {
         // Ensure this info window stays within user interface bounds
         if(Left < 2) {
            Right = 2 + Width();
            Left = 2;
         }
         if(Right > pCanvas.width - 2) {
            // This keeps the width and clamps to a 2 pixel margin. On a 400 pixel canvas, Left 350
            // and Right 420 become 328 and 398.
            Left = (pCanvas.width - (Right - Left)) - 2;
            Right = pCanvas.width - 2;
         }
         iCount = 10;			// Allow 5 seconds of display time
         pTimer.start();		// Start countdown to automatic hide
         show(true);
         redraw(0);
      }

      public void hide() {
         pTimer.stop();
         boolean visible = isVisible();
         show(false);
         idActiveWidget = -1;
         if(visible) {
            redraw(0);
         }
         iCount = 0;
      }
      
      private void handleTimerTicks() {
         if(idActiveWidget >= 0) {
            if(isVisible()) {
               if(--iCount <= 0) {
                  hide();
               }
            }
            else {
               // Starting from the count of 1 set in activateTimer, the third tick pushes it past
               // 3. The tooltip therefore appears after about 1.5 seconds of hovering.
               if(++iCount > 3) {
                  show();
               }
            }
         }
         else if(isVisible()) {
            if(iCount > 0) {
               if(--iCount <= 0) {
                  hide();
               }
            }
            else {
               // A visible tooltip with no active widget and no count left is hidden on the next
               // tick.
               hide();
            }
         }
      }
      
      /**
       * The parameters are in the order left, bottom, right, top.
       */
      public void activateTimer(int idActiveWidget, String sLabel, int iLeft, int iBottom, int iRight, int iTop) {
         // Measure window size for new label text
         int iGap = 2;
         // The extra 2 pixels match the text offset in draw. A 60 pixel label with padding 4 gives
         // a width of 70.
         int iWidth = pTextSmall.getLineWidth(sLabel) + 2 + (2 * iPadding);
         int iHeight = pTextSmall.getHeight(sLabel) + (2 * iPadding) - 2;

         // Try positioning tooltip at left of widget
         Left = iLeft;
         Top = iTop + iGap;
         this.sLabel = sLabel;

         // Check if parameterized position is off-screen and move as needed
         if(Left + iWidth > pCanvas.width - 2) {
            Left = iRight - iWidth;
         }

         // If widget is exceptionally tall, move to side so as not to block view
         int iWidgetHeight = PApplet.abs(iBottom - iTop);
         // A widget taller than a fifth of the canvas gets the tooltip beside it, on the side away
         // from the mouse. Vertically, the tooltip is placed at the bottom edge or above the top
         // edge depending on the mouse position.
         if(iWidgetHeight > pCanvas.height / 5) {
            if(pApplet.mouseX > pCanvas.width / 2) {
               Left = iLeft - iWidth - iGap;
            }
            else {
               Left = iRight + iGap;						
            }
            if(pApplet.mouseY < iBottom + (iWidgetHeight / 2)) {
               Top = iBottom;
            }
            else {
               Top = iTop - iHeight;
            }
         }

         // Double check the window fits within main canvas
         if(Top + iHeight > pCanvas.height - 2) {
            Top = (iBottom - iHeight) - 2;
         }
         if(Left + iWidth > pCanvas.width - 2) {
            Left = pCanvas.width - iWidth - 2;
         }
         if(Left < 2) Left = 2;
         if(Top < 2) Top = 2;
         Right = Left + iWidth;
         Bottom = Top + iHeight;

         // Handle case where tooltip window was left open between selection of widgets - decrease "dead" period between
         iCount = 1;
         if(this.idActiveWidget != idActiveWidget && isVisible()) {
            show();
         }
         // This must be assigned after the comparison above, which needs the previous id.
         this.idActiveWidget = idActiveWidget;
         pTimer.start();
      }

      public void draw() {
         if(pBackground != null) {
            pBackground.draw(this, 3);
         }
         else {
            drawStyledRect(Left, Top, Width(), Height(), DefaultColours.BkgndTextBox,
                            DefaultColours.BorderNormal, 2, 5);
         }
         pTextSmall.setColor(DefaultColours.TextNormal);
         pTextSmall.alignText(sLabel, Left + 2 + iPadding, Top + iPadding, LEFT, TOP);
      }
   }//end inner class GToolTip
}
