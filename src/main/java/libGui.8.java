import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;

public class libGui implements PConstants {

	protected GEventManager pUserEvent = null;
	public InterfaceColours DefaultColours = new InterfaceColours();
	public GBitmapText pTextNormal = new GBitmapText();

	protected PApplet pApplet = null;
	protected PGraphics pCanvas = null;

	

	/**
	 * Button with two states, "on" and "off" (internally "checked"/"not 
	 * checked") with customizable labels.
	 */
	public class GButtonToggle extends GButton {
		protected String sOn = "On";
		public void setOnText(String sOn) { this.sOn = sOn; };
		public String getOnText() { return(sOn); };
		
		protected String sOff = "Off";
		public void setOffText(String sOff) { this.sOff = sOff; };
		public String getOffText() { return(sOff); };
		
		protected int iToggleWidth = 20;
		public void setToggleWidth(int iToggleWidth) { this.iToggleWidth = iToggleWidth; };
		public int getToggleWidth() { return(iToggleWidth); };
		protected boolean bLastChecked = false;

		/**
		 * Used internally
		 */
		public GButtonToggle() {
			super();
			setAutoToggle(true);
			this.checkValidStyle();
		}
		
		/**
		 * Creates a button with the specified caption, state and labels.
		 * @param Caption the button's main caption
		 * @param bChecked chooses the "checked"/"on" state
		 * @param onLabel label when toggle is "on"
		 * @param offLabel label when toggle is "off"
		 * @param _toggleWidth width of each of the "on" and "off" sections
		 */
		public GButtonToggle(String Caption, boolean bChecked, String onLabel, String offLabel, int _toggleWidth) {
			super(Caption, LEFT, 3, 4, 1);
			iToggleWidth = _toggleWidth;
			setChecked(bChecked);
			setAutoToggle(true);
			this.checkValidStyle();
			sOff = offLabel;
			sOn = onLabel;
		}

		/**
		 * Forces left caption alignment and moves offsets below 2 to 4, so the caption does not
		 * overlap the two toggle halves at the right.
		 */
		protected void checkValidStyle() {
			pCaptionPos.setAlign(LEFT,3);
			if (pCaptionPos.offsetX() < 2)
				pCaptionPos.setOffset(4,pCaptionPos.offsetY());
		}
		
		/**
		 * Employed to keep the Caption text justified but not centered.
		 */
		public void copyStyleFrom(GButton from) {
			super.copyStyleFrom(from);
			checkValidStyle();
		};
		
		public int getDynamicState() {
			return( getState(1) ? 1 : (getState(3) ? 3 : 0) );
		};
		
		public void drawBackground() {
			boolean bUseDefaultHandling = false;
			int iDefaultState = isActive() ? 5 : 4;
			int iRightBefore = Right;
			
			// bLastChecked is resynced only while not pressed. During a press it keeps the value
			// set by handlePointerEvent, so both halves are drawn from the pending choice, not the
			// committed state.
			if (!isPressed()) bLastChecked = isChecked();
			if (pBackground != null) {
				int iLeftBefore = Left;
				int iRightBefore2 = Right;
				int iStretchBefore = pBackground.iStretchMode;
				// The background is drawn in three slices by moving Left/Right and the stretch
				// mode, and all are restored below. With Left=0, Right=100, iToggleWidth=20: the
				// caption is 0..60, "on" is 60..80 and "off" is 80..100.
				Right = (Right-2*iToggleWidth);
				pBackground.iStretchMode = 3;
				pBackground.draw(this,getDynamicState());
				Right = iRightBefore2;
				Left = Right-iToggleWidth;
				pBackground.iStretchMode = 5;
				
				// Rightmost ("off") area
				int iState;
				if (isPressed()) {
					// In each half, the side that matches the state gets iDefaultState (4, or 5
					// when active). The other side follows getDynamicState (0, 1 or 3).
					iState = (isChecked() && bLastChecked) ? getDynamicState(): iDefaultState;
				}  else {
					iState = (!isChecked()) ? iDefaultState : getDynamicState();
				}
				pBackground.draw(this,iState);
				
				pBackground.iStretchMode = 4;
				
				// Middle ("on") area
				Right = Right-iToggleWidth;
				Left = Right-iToggleWidth;
				if (isPressed()) {
					iState = (!isChecked() && !bLastChecked) ? getDynamicState(): iDefaultState;
				}  else {
					iState = isChecked() ? iDefaultState : getDynamicState();
				}
				pBackground.draw(this,iState);
				pBackground.iStretchMode = iStretchBefore;
				Right = iRightBefore2;
				Left = iLeftBefore;
				bUseDefaultHandling = true;
			}
			
			if (!bUseDefaultHandling && isEnabled()) {
				// paint only the active parts
				pCanvas.noStroke();
				pCanvas.fill(getDynamicBackgroundColor());
				
				int iState;
				
				if (isPressed()) {
					iState = (!isChecked() && !bLastChecked) ? getDynamicState(): iDefaultState;
				}  else {
					iState = isChecked() ? iDefaultState : getDynamicState();
				}
				// Only iDefaultState can reach 5, so a half is filled only when it is the selected
				// half of an active widget.
				if (iState >= 5) {
					int xPos = Right-2*iToggleWidth;
					// The "off" rectangle below is one pixel narrower, so with the +1 shift it
					// ends exactly at Right.
					pCanvas.rect(xPos+1,Top,iToggleWidth,Height());
				}
				
				if (isPressed()) {
					iState = (isChecked() && bLastChecked) ? getDynamicState(): iDefaultState;
				}  else {
					iState = !(isChecked()) ? iDefaultState : getDynamicState();
				}
				if (iState >= 5) {
					int xPos = Right-iToggleWidth;
					pCanvas.rect(xPos+1,Top,iToggleWidth-1,Height());		
				}							
			}
			
			// draw the "on" and "off" labels
			pTextNormal.setColor(getCaptionColor(super.getDynamicState()));
			// The label of the selected half gets a "\b" prefix. Labels are centred at 1.5 and 0.5
			// toggle widths from Right: Right=100, width 20 gives x=71 and x=91.
			String sDrawText = isChecked() ? ("\b"+sOn):sOn;
			pTextNormal.alignText(sDrawText,Right-(int)(1.5f*iToggleWidth)+1,(Top+Bottom)/2+pCaptionPos.offsetY(), 3,3);
			sDrawText = !isChecked() ? ("\b"+sOff):sOff;
			pTextNormal.alignText(sDrawText,Right-(int)(0.5f*iToggleWidth)+1,(Top+Bottom)/2+pCaptionPos.offsetY(), 3,3);
		}
		
		public boolean handlePointerEvent() {
			if (pUserEvent.getButton() == LEFT) {
				if (pUserEvent.iPointerEvent == 506) { // dragged
					if (isPressed() != mouseOver()) {
						setPressed(mouseOver());
						// While dragging, bLastChecked tracks the half under the pointer. Left of
						// Right-iToggleWidth (the "on" half or the caption) means true, so
						// drawBackground previews that choice until release.
						bLastChecked = ((pApplet.mouseX < (Right-iToggleWidth)));
						redraw(0);
					}
				} else if (pUserEvent.iPointerEvent == 501) { // pressed
					// A press inside the two halves picks by position. A press on the caption
					// picks the opposite of the current state only with auto-toggle, otherwise it
					// keeps the current state.
					if (pApplet.mouseX > (Right-2*iToggleWidth)) {
						bLastChecked = ((pApplet.mouseX < (Right-iToggleWidth)));
					} else if (isAutoToggle())
						bLastChecked = !isChecked();
					else
						bLastChecked = isChecked();
				} else if (pUserEvent.iPointerEvent == 502) { // released
					// The release commits only if it lands on the side chosen at press or drag
					// time. Releasing outside the widget keeps the current state.
					boolean bStateOK = ((pApplet.mouseX < (Right-iToggleWidth)));
					if (!mouseOver()) {
						bStateOK = (isChecked());
					} else if (pApplet.mouseX < (Right-2*iToggleWidth)) {
						if (!isAutoToggle()) 
							bStateOK = (isChecked());
						else {
							// On the caption with auto-toggle, the state is first set to the
							// opposite of bLastChecked. The check below then applies bLastChecked
							// and fires the 500 callback.
							setChecked(!bLastChecked);
							bStateOK = bLastChecked;
						}
					}
					
					// The callback fires only when the state really changes.
					if ((bLastChecked == bStateOK) && (isChecked() != bLastChecked)) {
						setChecked(bLastChecked);
						callbackEventHandler(this, 500);
					}
					setPressed(false);
					// Resync so the next drawBackground shows the committed state.
					bLastChecked = isChecked();
					redraw(0);
					return(true);
				}
			} else if ((!isAutoToggle()) && ((pUserEvent.iPointerEvent == 505) || (pUserEvent.iPointerEvent == 504))) {
				if (pUserEvent.iPointerEvent == 504) {
					// Without auto-toggle, entering makes the widget active only if the pointer is
					// over the two halves, not the caption.
					setActive(pApplet.mouseX>(Right-2*iToggleWidth));
				} else {
					setActive(false);
				}
				redraw(0);
				return(true);
			} 
			return(super.handlePointerEvent());
		};
		
	}; // class GButtonToggle

	
		/**
		 * Horizontal slider button. fValue is kept within [fMinValue, fMaxValue] by setValue, and
		 * the filled width is proportional to the value.
		 */
		public class GButtonSlider extends GButton {
			public String sTextFormat = "%.1f";
			public float fMinValue = 0.0f;
			public float fMaxValue = 10.0f;
			public float fSnapTo = 0.1f;
			public float fValue = 0;
			public int iColor = 0;
			public float fTickSmall = 0;
			public float fTickLarge = 0;
			public boolean bShowTicks = false;
			public int bTickSize = 3;
			
			
			public GButtonSlider() {
				super();
				checkValidStyle();
			}
			
			public GButtonSlider(String _caption, String _textFormat, float _value, float _maxValue, float _minValue, float _snapTo) {
				this(_caption, _textFormat, _value, _maxValue, _minValue, _snapTo, 0, 0, false);
				checkValidStyle();
			}
			
			public GButtonSlider(String _caption, String _textFormat, float _value, float _maxValue, float _minValue, float _snapTo, float _tickLarge, float _tickSmall, boolean _bShowTicks) {
				super(_caption, LEFT, 3, 4, 1);
				// A negative snap increment is ignored and the default 0.1 stays.
				if (_snapTo >= 0) fSnapTo = _snapTo;
				// Argument order is value, max, min. Reversed bounds are swapped and the value is
				// clamped.
				setRange(_value, _maxValue,_minValue, _tickLarge, _tickSmall, _bShowTicks);
				sTextFormat = _textFormat;
				sCaption = _caption;
				checkValidStyle(); 
			}

			/**
			 * Sets the color of the filled part of the slider.
			 */
			public void setColor(int color) {
				iColor = color;
			}
			
			/**
			 * Sets the range and the value of the slider; the bounds are swapped if given in reverse order.
			 */
			public void setRange(float _value, float _maxValue, float _minValue) {
				if (_minValue < _maxValue) {
					fMinValue = _minValue;
					fMaxValue = _maxValue;
				} else {
					fMinValue = _maxValue;
					fMaxValue = _minValue;
				}
				setValue(_value);
			}
			
			public void setRange(float _value, float _maxValue, float _minValue, float _tickLarge, float _tickSmall, boolean _bShowTicks) {
			// tickLarge and tickSmall indicate the distance between ticks depending on level
				setRange(_value, _maxValue, _minValue);
				if (_tickSmall < _tickLarge) {
					fTickSmall = _tickSmall;
					fTickLarge = _tickLarge;
				} else {
					fTickSmall = _tickLarge;
					fTickLarge = _tickSmall;
				}
				bShowTicks = _bShowTicks;
			}

			public void setTickSize(int tickSize) {
				bTickSize = tickSize;
			}
			
			/**
			 * Sets the number formatting of the value connected to this slider and the increment
			 * by which the value of the slider is snapped when repositioned.
			 * @param format The format used for displaying the slider value.
			 * @param snapTo Snapping increment.
			 */
			public void setFormat(String format, float _snapTo) {
				sTextFormat = format;
				fSnapTo = _snapTo;
			}
			
			/**
			 * Sets the value of the slider, limited to the range between the min and max value of the slider.
			 * @param _value the new value
			 * @return the applied value
			 */
			public float setValue(float _value) {
				fValue = _value;
				if (fValue > fMaxValue) fValue = fMaxValue;
				if (fValue < fMinValue) fValue = fMinValue;
				return(fValue);
			}
			/**
			 * Returns the current value of the slider.
			 * @return the current value
			 */
			public float getValue(){
				return fValue;
			}
			
			/**
			 * Returns the difference between the maximum and minimum slider value, or 1 if the range is (almost) empty.
			 */
			public float getValueRange(){
				float fRange = fMaxValue - fMinValue;
				// This keeps the pixel multipliers finite: min=max=5 gives a range of 1.
				if (fRange < 0.000001) fRange = 1;
				return fRange;
			}
			
			/**
			 * Updates the slider value as a reaction to user input. Does nothing unless the mouse or pointer device
			 * is positioned at a different value than the current slider value. In this case, the slider value 
			 * is set to the pointer position, snapped to the snapping increment.
			 * Does not issue a {@link #callbackEventHandler(GWidget, int)} event.
			 * @return true if the slider value has been changed, false otherwise
			 */
			protected boolean updateSliderByMouse() {
				float fOldValue = fValue;
				// Pixels per value unit. With Left=10, Right=110, range 0..10 the multiplier is
				// 10; xPos, the pixel of value 0, is 10; mouseX=57 maps to 4.7 before snapping.
				float fMultiplier = ((float)(Right-Left))/getValueRange();
				int xPos = Left-(int)(fMinValue*fMultiplier);
				float fNewValue = snapTo((pApplet.mouseX-xPos)/fMultiplier,fSnapTo);
				// The value changes only if the snapped position is more than half a snap step
				// away, so small pointer jitter fires no callback.
				if ((fNewValue > (fValue+fSnapTo/2)) || (fNewValue < (fValue-fSnapTo/2))) {
					setValue(fNewValue);
					return(true);
				} else
					return(false);
			}

			/**
			 * Increments the slider by a given number of steps.
			 * @param fDelta the increment to apply. Use negative values to decrement the slider value
			 */
			public void incrementSliderValue(float fDelta) {
				// The step is the small tick if set, never below fSnapTo. When that floor applies,
				// SHIFT and CONTROL are ignored. Otherwise SHIFT uses the large tick or ten steps:
				// tickSmall 0.5, tickLarge 0 gives 5.0. CONTROL uses fSnapTo.
				float fStepSize = fTickSmall > (0.000001) ? fTickSmall : fSnapTo;
				if (fStepSize < fSnapTo) { fStepSize = fSnapTo; }
				else if (isModifierKeyPressed(SHIFT)) {
					fStepSize = fTickLarge > fStepSize ? fTickLarge : fStepSize*10f;
				} else if (isModifierKeyPressed(CONTROL)) {
					fStepSize = fSnapTo;
				}
				// The result is snapped to the step size, then clamped by setValue.
				setValue(snapTo(fValue+fDelta*fStepSize,fStepSize));
			}
			
			protected void checkValidStyle() {
				pCaptionPos.setAlign(LEFT,3);
				if (pCaptionPos.offsetX() < 2) pCaptionPos.setOffset(4,pCaptionPos.offsetY());
			}
			
			public int getDynamicSliderState() {
				return( getState(1) ? 0 : (getState(3) ? 5 : 4) );
			};

			/**
			 * Employed to keep the Caption text justified but not centered.
			 */
			public void copyStyleFrom(GButton from) {
				super.copyStyleFrom(from);
				checkValidStyle();
			};
			
			public int getDynamicState() {
				return( getState(1) ? 1 : (getState(3) ? 3 : 0) );
			};
			
			public void drawBackground() {
				boolean bUseDefaultHandling = false;
				float fMultiplier = ((float)(Right-Left))/(float)getValueRange();
				
				int iState = getDynamicState();
				// Default drawing behaviour
				if (pBackground != null) {
					int iTransitionState = 0;
					pBackground.draw(this, iTransitionState);
					// The fill is clamped to Right, and nothing is drawn at the minimum value.
					// Right and the fill colour are swapped only for this draw call.
					int xPos = Left+(int)((fValue-fMinValue)*fMultiplier);
					if (xPos > Right) xPos = Right;
					if (xPos > Left) {
						// draw slider
						int iRightBefore = Right;
						int iColorBefore = pBackground.iFillColor;
						Right = xPos;
						pBackground.iFillColor = iColor;
						pBackground.draw(this,getDynamicSliderState());
						pBackground.iFillColor = iColorBefore;
						Right = iRightBefore;
					}
					bUseDefaultHandling = true;
				}
				
				if (!bUseDefaultHandling) {
					// Measured from Left, since the rectangle starts at Left.
					int xPos = (int)((fValue-fMinValue)*fMultiplier);
					if (xPos > Width()) xPos = Width();
					if (xPos > 0) {
						// paint the filled part
						pCanvas.noStroke();
						// This local shadows the field; this.iColor is the colour set by setColor.
						int iColor = DefaultColours.getBackgroundColor(getDynamicState(),this.iColor);
						pCanvas.fill(iColor);
						pCanvas.rect(Left, Top, xPos, Height());
					}
				}
				
				// draw value as text
				pTextNormal.setColor(getCaptionColor(iState));
				pTextNormal.alignText(formatValue(fValue,sTextFormat), Right-2,(Top+Bottom)/2+pCaptionPos.offsetY(), RIGHT, 3);
				
				// draw ticks
				if (bShowTicks) {
					if (fTickSmall > 0) {
						// The first tick is one interval above the minimum, and the loop stops
						// half an interval short of the maximum, so neither end gets a tick. Range
						// 0..10 with interval 1 gives ticks at 1..9.
						float fRealRange = fMaxValue-fTickSmall/2.0f;
						int xBias = Left-(int)(fMinValue*fMultiplier);
						pCanvas.stroke(transparentColor(clrCaptionNormal,128));
						for (float fVal = fMinValue+fTickSmall; fVal < fRealRange; fVal += fTickSmall) {
							float xPos2 = xBias+(int)(fVal*fMultiplier);
							pCanvas.line(xPos2,Bottom-1,xPos2,Bottom-bTickSize);
							pCanvas.line(xPos2,Top+1,xPos2,Top+bTickSize);
						}
					}
					if (fTickLarge > 0) {
						float fRealRange = fMaxValue-fTickLarge/2.0f;
						int xBias = Left-(int)(fMinValue*fMultiplier);
						pCanvas.stroke(transparentColor(clrCaptionNormal,192));
						for (float fVal = fMinValue+fTickLarge; fVal < fRealRange; fVal += fTickLarge) {
							float xPos2 = xBias+(int)(fVal*fMultiplier);
							pCanvas.line(xPos2,Bottom-1,xPos2,Bottom-(bTickSize+1));
							pCanvas.line(xPos2,Top+1,xPos2,Top+(bTickSize+1));
						}
					}
				}
	
			}

			
			public boolean handlePointerEvent() {
				boolean bEventConsumed = false;
				switch (pUserEvent.iPointerEvent) {
					case(507): // wheel
						// The scroll delta is negated, so a negative delta raises the value.
						this.incrementSliderValue(-pUserEvent.fScrollDelta);
						callbackEventHandler(this,pUserEvent.iPointerEvent);
						bEventConsumed = true;
						redraw(0);
						break;
					case(501): // pressed
						if (pUserEvent.getButton() == LEFT) {
							setPressed(true);
							if (updateSliderByMouse()) {
								callbackEventHandler(this,pUserEvent.iPointerEvent);
								redraw(0);
							}
							bEventConsumed = true;
						};
						break;
					case(500): // clicked
					case(502): // released
						if (pUserEvent.getButton() == LEFT) {
							// Every left release or click fires the callback, even when the value
							// did not change.
							callbackEventHandler(this,pUserEvent.iPointerEvent);
							setPressed(false);
							
						} else if (pUserEvent.getButton() == RIGHT) {
							if (isActive()) {
								invokeContextMenu();
							};
						}
						bEventConsumed = true;
						break;
					case(504): // entered
					case(505): // exited
						redraw(0);
						break;
					case(506): // dragged
						if ((pUserEvent.getButton() == LEFT) && isPressed()) {
							if (updateSliderByMouse()) {
								callbackEventHandler(this,pUserEvent.iPointerEvent);
								redraw(0);
							}
							bEventConsumed = true;
						}
						break;
				}
				return(bEventConsumed);
			};
			
			public boolean handleKeyEvent() {
				boolean bEventConsumed = false;
				
				// 1004: focus gained, 1005: focus lost
				if ((pUserEvent.iKeyEvent == 1004) || (pUserEvent.iKeyEvent == 1005)) {
					setActive(pUserEvent.iKeyEvent == 1004);
					bEventConsumed = true;
					redraw(0);
				} else if (pUserEvent.iKeyEvent == 401) { // key pressed
					switch (pUserEvent.iKeyCode) {
					// TAB is consumed without changing the value.
					case (TAB):
						bEventConsumed = true;
						break;
					case (DOWN):
					case (LEFT):
						incrementSliderValue(-1);
						// The key code is passed as the event id.
						callbackEventHandler(this,pUserEvent.iKeyCode);
						bEventConsumed = true;
						redraw(0);
						break;
					case (UP):
					case (RIGHT):
						incrementSliderValue(1);
						callbackEventHandler(this,pUserEvent.iKeyCode);
						bEventConsumed = true;
						redraw(0);
						break;
					// Page up/down move five steps of the size chosen by incrementSliderValue.
					case (33): // page up
						incrementSliderValue(5);
						callbackEventHandler(this,pUserEvent.iKeyCode);
						bEventConsumed = true;
						redraw(0);
						break;
					case (34): // page down
						incrementSliderValue(-5);
						callbackEventHandler(this,pUserEvent.iKeyCode);
						bEventConsumed = true;
						redraw(0);
						break;
					}
				};
				return(bEventConsumed);
			};

	};
	
	public class GSimplePanel extends GWidget {
		public String sCaption = ""; // Empty caption string = no caption at all
		public GWidgetContainer pChildren = null;
		public GWidget pDefaultModalItem = null;
		
		protected GButton pParent = null;
		public void setParent(GButton parent) { this.pParent = parent; };
		public GButton getParent() { return(pParent); };
		
		public GSimplePanel() {
			super();
		}
		
		public GSimplePanel(String description) {
			super();
			sCaption = description;	
			// Only this constructor, and those that chain to it, call generateNewId.
			generateNewId();
		}

		/**
		 * Convenience constructors that create a GSimplePanel and create an internal GBackground representation that matches using supplied parameters.
		 * Refer to GBackground constructor documentation for details.
		 */
		public GSimplePanel(String description, int fillColor, int borderColor, int cornerRadius, int stretchMode, int shadowSize) {
			this(description);
			pBackground = new GBackground(fillColor,borderColor,cornerRadius,stretchMode,shadowSize);
		}

		/** 
		 * Convenience constructors that create a GSimplePanel and create an internal GBackground representation that matches using supplied parameters.
		 * Refer to {@link GBackground} constructor documentation for details.
		 */
		public GSimplePanel(String description, GStateImage bgImage, int stretchMode) {
			this(description);
			pBackground = new GBackground(bgImage,stretchMode);
		}
		
		public int addChild(GWidget child, int xPos1, int yPos1, int xPos2, int yPos2) {
			if (pChildren == null) {
				pChildren = new GWidgetContainer();
			}
			// Child coordinates are relative to the panel's top-left corner and stored as absolute
			// positions.
			return(pChildren.addWidget(child, xPos1+Left, yPos1+Top, xPos2+Left, yPos2+Top));
		};

		public int addChild(GWidget child, int xPos1, int yPos1) {
			// Uses the child's current width and height.
			return(addChild(child, xPos1, yPos1, xPos1 + child.Width(), yPos1 + child.Height()));
		}

		
		public GWidget getChildById(int id) {
			if (pChildren != null)
				return(pChildren.getWidgetById(id));
			else
				return(null);
		};

		public GWidget getChildByIndex(int idx) {
			if (pChildren != null)
				return(pChildren.getWidgetByIndex(idx));
			else
				return(null);
		};
		

		/**
		 * Resizes the panel to be the bounding box of all its child elements.
		 * Warning: Child elements must have been added by {@link GSimplePanel#addChild(GWidget, int, int)} or  {@link GSimplePanel#addChild(GWidget, int, int, int, int)}, otherwise the correct dimension will not be computed.
		 */
		public void fitToChildren(int padX, int padY) {
		// Warning: This function must be supplied with a valid set of children only!
			if (pChildren == null) return;
			int minLeft = Left;
			int maxRight = Right;
			int minTop = Top;
			int maxBottom = Bottom;
			GWidget pChild;
			
			for (int i=0;i < pChildren.getWidgetCount(); i++) {
				pChild = pChildren.getWidgetByIndex(i);
				if (pChild != null) {
				// Collect the bounding box of the children
					if (i == 0) {
						minLeft = pChild.Left;
						maxRight = pChild.Right;
						minTop = pChild.Top;
						maxBottom = pChild.Bottom;
					} else {
						if (minLeft > pChild.Left) minLeft = pChild.Left;
						if (maxRight < pChild.Right) maxRight = pChild.Right;
						if (minTop > pChild.Top) minTop = pChild.Top;
						if (maxBottom < pChild.Bottom) maxBottom = pChild.Bottom;
					}
				}
				// Fit panel into its new size and move child to its new position
				int xAdj = Left+padX-minLeft;	
				int yAdj = Top+padY+7-minTop;	
			    // The panel becomes the children's bounding box plus the padding on each side:
			    // children 40 wide with padX 5 give a width of 50.
			    Right = Left+padX+(maxRight-minLeft)+padX;
			    Bottom = Top+padY+(maxBottom-minTop)+padY;
			    pChildren.move(xAdj,yAdj);
			}
		}
		
		/**
		 * Sets the default modal item of this panel; it is removed together with the panel.
		 * @param widget either a child widget or null.
		 */
		public void setDefaultModalItem(GWidget widget) {
			pDefaultModalItem = widget;
		}
		
		public void setBackgroundImage(GStateImage bgImage) { // Convenience method for setting a background image and replacing the default (may be done later)
			setBackgroundImage(bgImage, 1);
		}

		public int getMinimumCornerRadius() {
			int cornerRadius = 2+getBackgroundCornerRadius();
			// Floor of 8. A background radius of 3 gives 8 and a radius of 10 gives 12.
			if (cornerRadius < 8) return(8);
			else return(cornerRadius);
		};
		
		public void remove() {
			if (pChildren != null) {
				// Children and the default modal item are removed with the panel. The fields are
				// nulled so a second remove() does not repeat this.
				pChildren.remove();
				pChildren = null;
			}
			if (pDefaultModalItem != null) {
				pDefaultModalItem.remove();
				pDefaultModalItem = null;
			}
			super.remove();
		};
		
		public void move(int xOffset, int yOffset) {
			if (pChildren != null)
				pChildren.move(xOffset, yOffset);
			super.move(xOffset, yOffset);
		};
		
		public void setPos(int x1, int y1, int x2, int y2) {
			if (pChildren != null) 
				pChildren.move(x1-Left,y1-Top);
			super.setPos(x1, y1, x2, y2);
		};

		/** 
		 * Returns true if pointer/mouse/touch event is currently positioned anywhere on the container.
		 */
		public boolean mouseOver() {
			// True also over children that lie outside the panel's own rectangle.
			if (super.mouseOver()) return(true);
			else {
				if (pChildren != null)
					for (Object pObj : pChildren.getWidgetList())
						if (((GWidget) pObj).mouseOver()) return(true);
			}
			return(false);
		};

		public void show(boolean visible) {
			super.show(visible);
			// Keeps the linked parent button's checked state equal to the panel's visibility.
			if (pParent != null)
				pParent.setChecked(visible);
		};
		
		public void drawBackground() {
			if (pBackground != null) {
				pBackground.draw(this,0);
			} else if (pParent != null) {
				// A panel without its own background is drawn by the linked parent button.
				pParent.drawLinkedBackground(this);
			}
		};
		
		public void drawCaption() {
			if (sCaption.length() > 0) {
				int iCornerSize = getMinimumCornerRadius();

				pTextNormal.setColor(DefaultColours.TextActive);
				// The caption is inset by half the corner radius: the minimum radius 8 gives
				// Left+8, Top+4.
				pTextNormal.formatText(sCaption, Left+iCornerSize/2+4,Top+iCornerSize/2,32,0,false);
			}
		};
		
		/**
		 * Draws the panel to the screen
		 * Warning: No checks are done if a child is positioned outside the Left, Top, Right, Bottom rectangle.
		 */
		public void draw() {
			// The style is saved only around the panel's own drawing. Children draw after
			// popStyle.
			pCanvas.pushStyle();
			drawBackground();
			drawCaption();
			pCanvas.popStyle();
			if (pChildren != null)
				pChildren.draw();
		}
		
		public boolean hasFocus() {
			if (pChildren != null)
				return(pChildren.hasFocus());
			else
				return(false);
		};
		
		public boolean handleFocus() {
			if (pChildren != null)
				return(pChildren.handleFocus());
			else
				return(false);
		};
		
		
		public boolean handlePointerEvent() {
			if (pChildren != null) {
				// Pointer events go only to the children; the panel consumes none itself.
				if (pChildren.processMouseEvent()) {
					return(true);
				};
			}
			return(false);
		};
		
		public boolean handleKeyEvent() {
			if (pChildren != null) {
				return(pChildren.processKeyEvent());
			}
			return(false);
		};	
		
	} // class GSimplePanel	
		
}
