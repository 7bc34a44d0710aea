import processing.core.PApplet;

public class SiteAnalysis extends PApplet {

/**
 * Holds every on-screen control of the sketch. Menus and panels are kept as fields so other code
 * can read their state.
 */
class myGui extends libGui
{
	public GButton buttonDisplay = null;
	public GButton buttonOptions = null;
	public GButton buttonShading = null;
	public GButton buttonSelect = null;
	public GButton buttonView = null;
	public GButton buttonHelp = null;
	public GButton buttonShowRays = null;
	public GButton buttonObstruction = null;
	public GButton buttonDiagram = null;
	public GButton buttonSunPath = null;
	public GButton buttonPlay = null;

	public GSlider sliderAnimation = null;
	public GSlider sliderRadius = null;

	public GMenu menuOptions = null;
	public int iMenuItemOptionsCalc = -1;
	public int iMenuItemOptionsCmds = -1;
	public GMenu menuShading = null;
	public GMenu menuSelect = null;
	public GMenu menuView = null;

	public GSimplePanel panelDisplay = null;
	public GButton toggleDepth = null;
	public GButton toggleOpacity = null;
	public GButton toggleLights = null;
	public GButtonSlider sliderDirect = null;
	public GButtonSlider sliderAmbient = null;
	public GButtonSlider sliderGlobalTransparency = null;
	public GButton toggleSilhouette = null;
	public GButtonSlider sliderSilhouetteWeight = null;
	public GButtonSlider sliderStrokeWeight = null;
	public GButton toggleDrafting = null;
	public GButton toggleDraftOverlay = null;
	public GButtonSlider sliderDraftExtensions = null;
	public GButtonSlider sliderDraftOpacity = null;
	public GButton toggleSketch = null;
	public GButtonSlider sliderSegments = null;
	public GButtonSlider sliderJitter = null;
	public GButton toggleGndGrid = null;
	public GButtonSlider sliderGndGrid = null;

	public GSimplePanel panelHelp = null;
	public GLabel labelHelpMain = null;
	public GLabel labelHelpKeybd = null;
	public GLabel labelHelpMouse = null;
	public GImage imageHelpMouse = null;

	public int iEdgeOffset = 5;

	private boolean bInterfaceItemsCreated = false;

	/**
	 * Builds the whole interface from scratch using the current sketch size. The top buttons run
	 * across the top-left, display and help sit top-right, toggles run across the bottom, and a
	 * display panel and help panel drop down on the right.
	 */
	public void createInterfaceItems()
	{
		Object unusedObject = null, unusedObject1 = null, unusedObject2 = null, unusedObject3 = null, unusedObject4 = null, unusedObject5 = null,
				unusedObject6 = null, unusedObject7 = null, unusedObject8 = null, unusedObject9 = null, unusedObject10 = null, unusedObject11 = null,
				unusedObject12 = null, unusedObject13 = null, unusedObject14 = null, unusedObject15 = null, unusedObject16 = null, unusedObject17 = null,
				unusedObject18 = null;
		Object unusedObject19 = null;
		GStateImage tickImage, checkImage, optionsImage, shadeImage, objectImage, solarImage, selectObjImage, selectAllImage;
		GStateImage perspImage, orthoImage, planImage, frontImage, rightImage, rearImage, leftImage, lookDownImage, fitImage, settingsImage, playImage;
		int rowX, indentX;
		int rowY;

		// load icons - they're the same for both versions, but from different sources
		if(iCanvasType >= 4)
		{
			tickImage = new GStateImage(3);
			checkImage = new GStateImage(1);
			optionsImage = new GStateImage(10);
			settingsImage = new GStateImage(11);
			shadeImage = new GStateImage(12);
			objectImage = new GStateImage(13);
			solarImage = new GStateImage(14);
			selectObjImage = new GStateImage(15);
			selectAllImage = new GStateImage(16);
			perspImage = new GStateImage(17);
			orthoImage = new GStateImage(18);
			planImage = new GStateImage(19);
			frontImage = new GStateImage(20);
			rightImage = new GStateImage(21);
			leftImage = new GStateImage(22);
			rearImage = new GStateImage(23);
			lookDownImage = new GStateImage(24);
			fitImage = new GStateImage(25);
			playImage = new GStateImage(26);
		}
		else
		{
			checkImage = new GStateImage("menu_check.png", 4, 0);
			tickImage = new GStateImage("menu_tick.png", 4, 0);
			optionsImage = new GStateImage("options.png", 0, 0);
			shadeImage = new GStateImage("color_shade.png", 0, 0);
			objectImage = new GStateImage("color_object.png", 0, 0);
			solarImage = new GStateImage("color_solar.png", 0, 0);
			selectObjImage = new GStateImage("select_obj.png", 0, 0);
			selectAllImage = new GStateImage("select_all.png", 0, 0);
			perspImage = new GStateImage("view_persp.png", 0, 0);
			orthoImage = new GStateImage("view_ortho.png", 0, 0);
			planImage = new GStateImage("view_plan.png", 0, 0);
			frontImage = new GStateImage("view_front.png", 0, 0);
			rightImage = new GStateImage("view_right.png", 0, 0);
			rearImage = new GStateImage("view_rear.png", 0, 0);
			leftImage = new GStateImage("view_left.png", 0, 0);
			lookDownImage = new GStateImage("look_down_icon.png", 0, 0);
			fitImage = new GStateImage("fit_icon.png", 0, 0);
			settingsImage = new GStateImage("settings.png", 0, 0);
			playImage = new GStateImage("play.png", 0, 0);
		}

		// Called before any widget is added. Every position below comes from the current sketch
		// width and height, so the layout matches the size at the time of the call.
		clearWidgets();

		// create buttons along top-left of screen
		rowX = 0;
		buttonOptions = new GButton("\fOptions", 37, 3, 4, 0);
		// Java evaluates arguments left to right, so the left edge is the old rowX plus
		// iEdgeOffset and the right edge is that plus 100. The four top buttons span 5-105,
		// 110-210, 215-315 and 320-420.
		addWidget(buttonOptions, rowX += iEdgeOffset, iEdgeOffset, (rowX += 100), iEdgeOffset + 32);
		buttonOptions.setToolTip("Choose calculations options.\nShortcut: F3 or O");
		buttonOptions.setGlyph(optionsImage, 37, 3, 4, 0);
		buttonOptions.setBackgroundStyle(0, 1);

		buttonShading = new GButton("\fShading", 37, 3, 4, 0);
		addWidget(buttonShading, rowX += iEdgeOffset, iEdgeOffset, (rowX += 100), iEdgeOffset + 32);
		buttonShading.setToolTip("Choose how the shading mask is coloured: by shading,\nobstruction colour or available solar radiation.\nShortcut: F4 or C");
		buttonShading.setBackgroundStyle(0, 1);

		buttonSelect = new GButton("S\felect", 37, 3, 4, 0);
		addWidget(buttonSelect, rowX += iEdgeOffset, iEdgeOffset, (rowX += 100), iEdgeOffset + 32);
		buttonSelect.setToolTip("Choose selection mode: by individual facet or entire object.\nShortcut: F5 or Double-click");
		buttonSelect.setBackgroundStyle(0, 1);

		buttonView = new GButton("\fView", 37, 3, 4, 0);
		addWidget(buttonView, rowX += iEdgeOffset, iEdgeOffset, (rowX += 100), iEdgeOffset + 32);
		buttonView.setToolTip("Change model view projection.\nShortcut: F6 or V");
		buttonView.setBackgroundStyle(0, 1);

		// button along top-right of screen
		buttonDisplay = new GButton("\fDisplay", 37, 3, 4, 0);
		// Ends 37 px short of the right margin to leave room for the 32 px help button. With a
		// width of 800 the display button spans 675-758 and help spans 763-795.
		addWidget(buttonDisplay, SiteAnalysis.this.width - iEdgeOffset - 120, iEdgeOffset, SiteAnalysis.this.width - iEdgeOffset - 37, iEdgeOffset + 32);
		buttonDisplay.setToolTip("Show the display settings panel.\nShortcut: F2 or D");
		buttonDisplay.setGlyph(settingsImage, 37, 3, 4, 0);
		buttonDisplay.setBackgroundStyle(0, 1);

		buttonHelp = new GButton("?", 3, 3, 0, 0);
		addWidget(buttonHelp, SiteAnalysis.this.width - 32 - iEdgeOffset, iEdgeOffset, SiteAnalysis.this.width - iEdgeOffset, iEdgeOffset + 32);
		buttonHelp.setToolTip("Toggle help and instructions panel.\nShortcut: F1 or H");
		buttonHelp.setBackgroundStyle(0, 1);

		// popup menus
		menuOptions = new GMenu(buttonOptions);
		addWidget(menuOptions, buttonOptions.Left, iEdgeOffset + 32, buttonOptions.Left + 255, iEdgeOffset + 170);
		// Keeps the value addItem returns for the first item of this group. Inserting or
		// reordering items above it changes what this field refers to.
		iMenuItemOptionsCalc = menuOptions.addItem(tickImage, "Super Fast Interactive Update {U}", 0, 32);
		menuOptions.addItem(tickImage, "Bouncy Obstruction Inflation {B}", 0, 32);
		menuOptions.addItem(tickImage, "Randomly Jitter Traced Rays {J}", 0, 32);
		menuOptions.addItem(tickImage, "Show Rays as Particles {K}", 0, 32);
		menuOptions.addItem(tickImage, "Show Unobstructed Rays {L}", 0, 32);
		menuOptions.addItem("--", 1, 12);
		// Keeps the value addItem returns for the first item after the separator, so it depends on
		// the item order above it.
		iMenuItemOptionsCmds = menuOptions.addItem(tickImage, "Shading Mask Radius", 0, 32);
		menuOptions.addItem("Reset Model", 0, 32);
		buttonOptions.setPopupMenu(menuOptions);

		menuShading = new GMenu(buttonShading);
		addWidget(menuShading, buttonShading.Left, iEdgeOffset + 32, buttonShading.Left + 200, iEdgeOffset + 120);
		menuShading.addItem(shadeImage, "Shading Value{SV}", 0, 32);
		menuShading.addItem(objectImage, "Obstruction Colour{SO}", 0, 32);
		menuShading.addItem(solarImage, "Solar Radiation{SR}", 0, 32);
		buttonShading.setPopupMenu(menuShading);

		menuSelect = new GMenu(buttonSelect);
		addWidget(menuSelect, buttonSelect.Left, iEdgeOffset + 32, buttonSelect.Left + 150, iEdgeOffset + 100);
		menuSelect.addItem(selectObjImage, "Select Faces{SF}", 0, 32);
		menuSelect.addItem(selectAllImage, "Select Object{SO}", 0, 32);
		buttonSelect.setPopupMenu(menuSelect);

		menuView = new GMenu(buttonView);
		// Anchored at the left margin rather than at buttonView.Left, as the other menus are.
		addWidget(menuView, iEdgeOffset, iEdgeOffset+32, iEdgeOffset + 180, iEdgeOffset + 327);
		menuView.addItem(perspImage, "Perspective View{1}", 0, 32);
		menuView.addItem(orthoImage, "Axonometric View{2}", 0, 32);
		menuView.addItem(planImage, "Plan View{3}", 0, 32);
		menuView.addItem(frontImage, "Front View{4}", 0, 32);
		menuView.addItem(rightImage, "Right View{5}", 0, 32);
		menuView.addItem(rearImage, "Rear View{6}", 0, 32);
		menuView.addItem(leftImage, "Left View{7}", 0, 32);
		menuView.addItem("--", 1, 12);
		menuView.addItem(lookDownImage, "Looking Down{9}", 0, 32);
		menuView.addItem(fitImage, "Fit View{F}", 0, 32);
		buttonView.setPopupMenu(menuView);

		// toggle buttons along bottom-left of screen
		rowX = iEdgeOffset;
		buttonShowRays = new GButton("Traced \fRays", 3, 3, 0, 1);
		// The bottom row starts at x=5, with 90 px buttons and 5 px gaps: 5-95, 100-190, 195-285,
		// 290-380. rowX ends at 380, and the sliders below start from it.
		addWidget(buttonShowRays, rowX, SiteAnalysis.this.height - iEdgeOffset - 32, (rowX += 90), SiteAnalysis.this.height - iEdgeOffset);
		buttonShowRays.setToolTip("Show the traced rays used to calculate the shading mask.\nShortcut: F7 or R");
		buttonShowRays.setBackgroundStyle(0, 1);

		buttonObstruction = new GButton("Obs\ftructions", 3, 3, 0, 1);
		addWidget(buttonObstruction, rowX += 5, SiteAnalysis.this.height - iEdgeOffset - 32, (rowX += 90), SiteAnalysis.this.height - iEdgeOffset);
		buttonObstruction.setToolTip("Expand the to show visual and sky obstruction.\nShortcut: F8 or T");
		buttonObstruction.copyStyleFrom(buttonShowRays, 1);

		buttonDiagram = new GButton("Fl\fat Diagram", 3, 3, 0, 1);
		addWidget(buttonDiagram, rowX += 5, SiteAnalysis.this.height - iEdgeOffset - 32, (rowX += 90), SiteAnalysis.this.height - iEdgeOffset);
		buttonDiagram.setToolTip("Toggle between a sky dome and a sun-path diagram.\nShortcut: F9 or A");
		buttonDiagram.copyStyleFrom(buttonShowRays, 1);

		buttonSunPath = new GButton("\fSun Path", 3, 3, 0, 1);
		addWidget(buttonSunPath, rowX += 5, SiteAnalysis.this.height - iEdgeOffset - 32, (rowX += 90), SiteAnalysis.this.height - iEdgeOffset);
		buttonSunPath.setToolTip("Overlay the path of the sun over the year.\nShortcut: F10 or S");
		buttonSunPath.copyStyleFrom(buttonShowRays, 1);

		// animation slider along bottom of screen
		sliderAnimation = new GSlider(0.f, 0.f, 100.f, 5.f, 10.f, 102);
		// Stops 25 px short of the right margin, so the 17 px play button at width-22 to width-5
		// fits beside it.
		addWidget(sliderAnimation, rowX + 10, SiteAnalysis.this.height - iEdgeOffset - 22, SiteAnalysis.this.width - iEdgeOffset - 25, SiteAnalysis.this.height);
		// "%%" prints a literal percent sign, so a value of 50 shows as "Animation Fraction: 50%".
		sliderAnimation.setFormat("Animation Fraction: %.0f%%", 1.f, DefaultColours.TextNormal, DefaultColours.TextActive);
		sliderAnimation.setStateImage(new GStateImage(4));
		sliderAnimation.bShowLabel = true;
		sliderAnimation.bShowHint = false;
		// Starts hidden. The animation slider, radius slider and play button share the
		// bottom-right strip.
		sliderAnimation.setVisible(false);

		sliderRadius = new GSlider(2000.f, 0.f, 25000.f, 500.f, 5000.f, 102);
		// Occupies the same bottom strip as sliderAnimation but reaches the right margin. Both
		// start hidden.
		addWidget(sliderRadius, rowX + 10, SiteAnalysis.this.height - iEdgeOffset - 22, SiteAnalysis.this.width - iEdgeOffset, SiteAnalysis.this.height);
		sliderRadius.setFormat("Shading Mask Radius: %.1f", 10.f, DefaultColours.TextNormal, DefaultColours.TextActive);
		sliderRadius.setStateImage(sliderAnimation.getStateImage());
		sliderRadius.bShowLabel = true;
		sliderRadius.bShowHint = false;
		sliderRadius.setVisible(false);

		// animation play/pause button
		buttonPlay = new GButton("", 3, 3, 0, 0);
		addWidget(buttonPlay, SiteAnalysis.this.width - 17 - iEdgeOffset, SiteAnalysis.this.height - iEdgeOffset - 17, SiteAnalysis.this.width - iEdgeOffset, SiteAnalysis.this.height - iEdgeOffset);
		buttonPlay.setToolTip("Play current animation.");
		buttonPlay.setGlyph(playImage, 3, 3, 0, 1);
		buttonPlay.setBackgroundStyle(0, 1);
		// With auto-toggle the play button keeps its pressed state between clicks.
		buttonPlay.setAutoToggle(true);
		buttonPlay.setVisible(false);

		// display panel for surface settings
		panelDisplay = new GSimplePanel("\bSurface Rendering");
		addWidget(panelDisplay, SiteAnalysis.this.width - iEdgeOffset - 240, iEdgeOffset + 32, SiteAnalysis.this.width - iEdgeOffset, iEdgeOffset + 575);
		// Panel sits below the top row (y = 37) and is right-aligned, 240 px wide.
		panelDisplay.setParent(buttonDisplay);
		panelDisplay.setVisible(false);

		unusedObject19 = null;

		// complex surface properties
		rowY = 18;
		// From here rowX is reused as the right edge of each child inside the panel. It is no
		// longer a running x position.
		rowX = panelDisplay.Width() - 6;
		indentX = 5;
		// Canvas types 4 and above indent checkboxes 2 px further than the others.
		if(iCanvasType >= 4)
		{
			indentX = 7;
		}

		toggleDepth = new GButton("Depth Sorting", checkImage, 37, 3, 2, 1);
		panelDisplay.addChild(toggleDepth, indentX, rowY, rowX, rowY + 20);
		toggleDepth.setAutoToggle(true);
		rowY += 20;
		// On canvas types 4 and above, depth sorting is shown but cannot be changed.
		if(iCanvasType >= 4)
		{
			toggleDepth.setEnabled(false);
		}

		toggleOpacity = new GButton("Optimise Transparency", checkImage, 37, 3, 2, 1);
		panelDisplay.addChild(toggleOpacity, indentX, rowY, rowX, rowY + 20);
		// Every later checkbox copies its style from toggleDepth, so toggleDepth must be created
		// before them.
		toggleOpacity.copyStyleFrom(toggleDepth);
		toggleOpacity.setAutoToggle(true);
		rowY += 20;

		toggleLights = new GButton("Show Lighting Effects", checkImage, 37, 3, 2, 1);
		panelDisplay.addChild(toggleLights, indentX, rowY, rowX, rowY + 20);
		toggleLights.copyStyleFrom(toggleDepth);
		toggleLights.setAutoToggle(true);
		// A toggle is 20 px tall. It advances 20 when another toggle follows and 22 when a slider
		// follows.
		rowY += 22;

		sliderDirect = new GButtonSlider("Direct Light Level", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderDirect, 7, rowY, rowX, rowY + 22);
		sliderDirect.setBackgroundStyle(0, 1);
		sliderDirect.setCaptionOffset(6, 1, 0);
		// Sliders are 22 px tall and advance 26, which leaves a 4 px gap.
		rowY += 26;

		sliderAmbient = new GButtonSlider("Ambient Light Level", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderAmbient, 7, rowY, rowX, rowY + 22);
		sliderAmbient.copyStyleFrom(sliderDirect);
		rowY += 26;

		sliderGlobalTransparency = new GButtonSlider("Global Transparency", "%.0f", 32.f, 0.f, 255.f, 1.f, 16.f, 64.f, false);
		panelDisplay.addChild(sliderGlobalTransparency, 7, rowY, rowX, rowY + 22);
		sliderGlobalTransparency.copyStyleFrom(sliderDirect);
		rowY += 26;

		// outline and silhouette surface properties
		rowY += 8;
		GLabel objectOutlinesLabel = new GLabel("\bObject Outlines", DefaultColours.TextActive, 37, 101, 32, true);
		panelDisplay.addChild(objectOutlinesLabel, 7, rowY, rowX, rowY + 20);
		rowY += 15;

		toggleSilhouette = new GButton("Show Silhouette", checkImage, 37, 3, 2, 1);
		panelDisplay.addChild(toggleSilhouette, indentX, rowY, rowX, rowY + 20);
		toggleSilhouette.copyStyleFrom(toggleDepth);
		toggleSilhouette.setAutoToggle(true);
		rowY += 22;

		sliderSilhouetteWeight = new GButtonSlider("Silhouette Stroke Weight", "%.0f ", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderSilhouetteWeight, 7, rowY, rowX, rowY + 22);
		// Replaces the range given to the constructor, so the constructor's 25/0/100 values do not
		// apply to this slider.
		sliderSilhouetteWeight.setRange(5.f, 0.f, 20.f);
		sliderSilhouetteWeight.copyStyleFrom(sliderDirect);
		rowY += 26;

		sliderStrokeWeight = new GButtonSlider("Outline Stroke Weight", "%.0f ", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderStrokeWeight, 7, rowY, rowX, rowY + 22);
		// Same as above: this range, not the constructor's, is the one in effect.
		sliderStrokeWeight.setRange(3.f, 0.f, 10.f);
		sliderStrokeWeight.copyStyleFrom(sliderDirect);
		rowY += 26;

		// drafting line properties
		rowY += 8;
		GLabel draftingLabel = new GLabel("\bDrafting Lines", DefaultColours.TextActive, 37, 101, 32, true);
		panelDisplay.addChild(draftingLabel, 6, rowY, rowX, rowY + 20);
		rowY += 15;

		toggleDrafting = new GButton("Show Drafting Lines", checkImage, 37, 3, 2, 1);
		panelDisplay.addChild(toggleDrafting, indentX, rowY, rowX, rowY + 20);
		toggleDrafting.copyStyleFrom(toggleDepth);
		toggleDrafting.setAutoToggle(true);
		rowY += 20;

		toggleDraftOverlay = new GButton("Drafting Lines Always on Top", tickImage, 37, 3, 2, 1);
		panelDisplay.addChild(toggleDraftOverlay, indentX, rowY, rowX, rowY + 20);
		toggleDraftOverlay.copyStyleFrom(toggleDepth);
		toggleDraftOverlay.setAutoToggle(true);
		rowY += 22;

		sliderDraftExtensions = new GButtonSlider("Crossover Line Extensions", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderDraftExtensions, 7, rowY, rowX, rowY + 22);
		sliderDraftExtensions.copyStyleFrom(sliderDirect);
		rowY += 26;

		sliderDraftOpacity = new GButtonSlider("Drafting Line Opacity", "%.0f", 32.f, 0.f, 255.f, 1.f, 16.f, 64.f, false);
		panelDisplay.addChild(sliderDraftOpacity, 7, rowY, rowX, rowY + 22);
		sliderDraftOpacity.copyStyleFrom(sliderDirect);
		rowY += 26;

		// sketchiness properties
		rowY += 8;
		GLabel sketchinessLabel = new GLabel("\bSketchiness", DefaultColours.TextActive, 37, 101, 32, true);
		panelDisplay.addChild(sketchinessLabel, 6, rowY, rowX, rowY + 20);
		rowY += 15;

		toggleSketch = new GButton("Show Sketchy Lines", checkImage, 37, 3, 2, 1);
		panelDisplay.addChild(toggleSketch, indentX, rowY, rowX, rowY + 20);
		toggleSketch.copyStyleFrom(toggleDepth);
		toggleSketch.setAutoToggle(true);
		rowY += 22;

		sliderSegments = new GButtonSlider("Sketchy Segment Size", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderSegments, 7, rowY, rowX, rowY + 22);
		sliderSegments.copyStyleFrom(sliderDirect);
		rowY += 26;

		sliderJitter = new GButtonSlider("Sketchy Jitter Amount", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderJitter, 7, rowY, rowX, rowY + 22);
		sliderJitter.copyStyleFrom(sliderDirect);
		rowY += 26;

		// ground display properties
		rowY += 8;
		GLabel groundGridLabel = new GLabel("\bGround Grid", DefaultColours.TextActive, 37, 101, 32, true);
		panelDisplay.addChild(groundGridLabel, 6, rowY, rowX, rowY + 20);
		rowY += 15;

		toggleGndGrid = new GButton("Show Ground Grid", checkImage, 37, 3, 2, 1);
		panelDisplay.addChild(toggleGndGrid, indentX, rowY, rowX, rowY + 20);
		toggleGndGrid.copyStyleFrom(toggleDepth);
		toggleGndGrid.setAutoToggle(true);
		rowY += 22;

		sliderGndGrid = new GButtonSlider("Ground Grid Size", "%.1f%%", 15.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderGndGrid, 7, rowY, rowX, rowY + 22);
		sliderGndGrid.copyStyleFrom(sliderDirect);
		// Created disabled, so it cannot be adjusted until something enables it.
		sliderGndGrid.setEnabled(false);
		// The last slider occupies rows 514-536 of a panel 543 px tall (575 - 32). Any new row
		// must be matched by moving the panel's bottom edge on its addWidget call.
		rowY += 26;

		// widgets in help panel
		String mainHelpText = "This applet illustrates the role of ray-tracing in the \ncalculation of solar shading masks. The dome surface is \ndivided into 5x5 degree segments, representing the sky \nsub-division. The resulting shading pattern shows which \nsky segments are blocked from view at its centre point. \nUse the left mouse button to interactively select and drag \nthe mask around the site and to modify the surrounding \nforms. Use the middle and right mouse buttons to adjust \nthe current model view.";
		String keyboardHelpText = "\bKeyboard Shortcuts:\b\n  \bF1\b\tToggle this Help panel.\n  \bF2\b\tToggle Display panel.\n  \bF3\b\tDisplay Options menu.\n  \bF4\b\tDisplay Shading menu.\n  \bF5\b\tDisplay Select menu.\n  \bF6\b\tDisplay View menu.\n    \bf\b\tFit current view.\n    \bc\b\tCycle shade colour.\n    \br\b\tToggle traced rays.\n    \bt\b\tToggle site obstructions.\n    \ba\b\tToggle flat diagram.\n    \bs\b\tToggle sun path.\n    \bu\b\tToggle super fast update.\n    \bb\b\tToggle bouncy animation.\n    \bj\b\tToggle ray jittering.\n    \bk\b\tToggle rays as particles.\n    \bl\b\tToggle show unobstructed rays.\n \bxyz\b\tNudge selection.\n \b1-9\b\tChange view.";
		String mouseHelpText = "\bMouse Control:\b\n\bLeft\b\t\bMiddle\b\nSelect obj.\tWheel: Zoom.\nCtrl: mode.\tPress: Pan.\n\n\t\bRight\b\n\tDrag: Rotate.\n\tShift: Zoom.\n\tCtrl: Pan.\n";
		panelHelp = new GSimplePanel("\bHelp");
		// Help panel is 300 px wide and 496 px tall, just below the top buttons. Its children use
		// coordinates relative to the panel.
		addWidget(panelHelp, SiteAnalysis.this.width - 300 - iEdgeOffset, iEdgeOffset + 32, SiteAnalysis.this.width - iEdgeOffset, iEdgeOffset + 528);
		labelHelpMain = new GLabel(mainHelpText, DefaultColours.TextNormal, 99, 101, 32, true);
		labelHelpKeybd = new GLabel(keyboardHelpText, DefaultColours.TextNormal, 37, 101, 28, false);
		labelHelpMouse = new GLabel(mouseHelpText, DefaultColours.TextNormal, 37, 101, 64, false);
		imageHelpMouse = new GImage("mouse.png");
		GLabel authorLabel = new GLabel("Dr.J.Doe, 2011 - http://author.example", DefaultColours.TextNormal, 37,
				101, 64, false);
		panelHelp.addChild(labelHelpMain, 8, 20, 292, 40);
		panelHelp.addChild(labelHelpKeybd, 8, 170, 146, 190);
		panelHelp.addChild(labelHelpMouse, 165, 170, 292, 190);
		panelHelp.addChild(imageHelpMouse, 165, 230);
		panelHelp.addChild(authorLabel, 8, 480, 292, 520);
		panelHelp.setParent(buttonHelp);
		panelHelp.setVisible(false);
		// The small text renderer is set on every help label after it is added to the panel.
		labelHelpKeybd.setTextRenderer(pTextSmall);
		labelHelpMouse.setTextRenderer(pTextSmall);
		labelHelpMain.setTextRenderer(pTextSmall);
		authorLabel.setTextRenderer(pTextSmall);

		// Set only after every widget has been built. If construction throws partway, the flag
		// stays false.
		bInterfaceItemsCreated = true;
	}
}

}
