import processing.core.PApplet;
import processing.core.PGraphics;

public class SiteAnalysis extends PApplet {

    class myGui extends libGui {
        //common pointers
        public lib3D Model = null;
        public BaseElementSelection SelectionManager = null;
        public ajmSolarDome SolarDome = null;

        //Toolbar and primary buttons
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

        //Sliders
        public GSlider sliderAnimation = null;
        public GSlider sliderRadius = null;

        //Menus
        public GMenu menuOptions = null;
        public int iMenuItemOptionsCalc = -1;
        public int iMenuItemOptionsCmds = -1;
        public GMenu menuShading = null;
        public GMenu menuSelect = null;
        public GMenu menuView = null;

        //Panels and Options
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

        //updateInterfaceItems() does nothing until all interface items have been created
        private boolean bInterfaceItemsCreated = false;
        public void updateInterfaceItems() {
            // Nothing is refreshed until every widget exists and the solar dome is attached, so
            // the widget calls below never meet a null field.
            if (!bInterfaceItemsCreated || SolarDome == null) { return; }

            buttonDisplay.setChecked(panelDisplay.isVisible());
            buttonShading.setGlyph(menuShading.getItemImage(SolarDome.getColorMode()),
                37, 3, 4, 0);
            buttonSelect.setGlyph(menuSelect.getItemImage(SelectionManager.getSelectionMode()),
                37, 3, 4, 0);
            buttonHelp.setChecked(panelHelp.isVisible());

            // The dome gives the animation position as a fraction and the slider shows it scaled
            // by 100, so 0.25 appears as 25.
            sliderAnimation.setValue(SolarDome.getAnimationFraction() * 100f);
            sliderAnimation.show((SolarDome.getShowRays() || SolarDome.getShowObstruction()));
            // The play button follows the slider's visibility, so it must be set after show() has
            // updated the slider.
            buttonPlay.setVisible(sliderAnimation.isVisible());
            buttonPlay.setChecked(SolarDome.isAnimating());
            if (sliderAnimation.isVisible() && sliderRadius.isVisible()) {//keep the radius slider above the animation slider
                // The height is read before Top moves so that Bottom keeps the same height. For
                // example, height 20 and an animation slider Top of 500 give a radius slider at
                // 460 to 480.
                int i = sliderRadius.Height();
                sliderRadius.Top = sliderAnimation.Top - 40;
                sliderRadius.Bottom = sliderRadius.Top + i;
            }
            buttonShowRays.setChecked(SolarDome.getShowRays());
            buttonObstruction.setChecked(SolarDome.getShowObstruction());
            buttonDiagram.setChecked(SolarDome.getShowAsDiagram());
            buttonSunPath.setChecked(SolarDome.getShowSunPath());
            // These five checks assume the option items sit at consecutive indices from
            // iMenuItemOptionsCalc, in exactly this order.
            menuOptions.setItemChecked(iMenuItemOptionsCalc, SolarDome.getUseFasterUpdate());
            menuOptions.setItemChecked(iMenuItemOptionsCalc +1, SolarDome.getBouncyAnimation());
            menuOptions.setItemChecked(iMenuItemOptionsCalc +2, SolarDome.getUseRandomness());
            menuOptions.setItemChecked(iMenuItemOptionsCalc +3, SolarDome.getShowRaysAsParticles());
            menuOptions.setItemChecked(iMenuItemOptionsCalc +4, SolarDome.getShowAllRays());
            menuOptions.setItemChecked(iMenuItemOptionsCmds, sliderRadius.isVisible());

            toggleDepth.setChecked(Model.DefaultSettings.getDepthSort());
            toggleOpacity.setChecked(Model.DefaultSettings.getBetterOpacity());
            toggleLights.setChecked(Model.DefaultSettings.getUseLights());
            // Light intensities on a 0 to 255 scale show on the slider as 0 to 100, so 255 appears
            // as 100 and 128 as about 50.2.
            sliderDirect.setValue(Model.DefaultSettings.getLightIntensityDirect() / 2.55f);
            // Each dependent control is enabled from its toggle's checked state, so the toggle
            // must be set first.
            sliderDirect.setEnabled(toggleLights.isChecked());
            sliderAmbient.setValue(Model.DefaultSettings.getLightIntensityAmbient() / 2.55f);
            sliderAmbient.setEnabled(toggleLights.isChecked());
            sliderGlobalTransparency.setValue(Model.DefaultSettings.getGlobalTransparency());
            toggleSilhouette.setChecked(Model.DefaultSettings.getShowSilhouette());
            sliderSilhouetteWeight.setValue(Model.DefaultSettings.getSilhouetteStrokeWeight());
            sliderSilhouetteWeight.setEnabled(toggleSilhouette.isChecked());
            sliderStrokeWeight.setValue(Model.DefaultSettings.getStrokeWeight());
            toggleGndGrid.setChecked(Model.DefaultSettings.getShowGroundGrid());
            sliderGndGrid.setEnabled(toggleGndGrid.isChecked());


            toggleDrafting.setChecked(Model.DefaultSettings.getShowDraftOutline());
            toggleDraftOverlay.setChecked(Model.DefaultSettings.getDraftOutlinesAsOverlay());
            toggleDraftOverlay.setEnabled(toggleDrafting.isChecked());
            // The stored extension is divided by 10 for the slider, so 50 appears as 5.
            sliderDraftExtensions.setValue(Model.DefaultSettings.getDraftOutlineExtension() / 10f);
            sliderDraftExtensions.setEnabled(toggleDrafting.isChecked());
            // Only the alpha channel of the draft outline color drives this slider, giving 0 to
            // 255.
            sliderDraftOpacity.setValue(SiteAnalysis.this.alpha(Model.DefaultSettings.getDraftOutlineColor()));
            sliderDraftOpacity.setEnabled(toggleDrafting.isChecked());
            toggleSketch.setChecked(Model.DefaultSettings.getShowSketchLines());
            sliderSegments.setValue(Model.DefaultSettings.getSketchSegmentSize() / 10f);
            sliderSegments.setEnabled(toggleSketch.isChecked());
            sliderJitter.setValue(Model.DefaultSettings.getSketchLineJitter());
            sliderJitter.setEnabled(toggleSketch.isChecked());
        }
        
        public void updateViewItems(int id) {
            buttonView.setGlyph(menuView.getItemImage(id), 37, 3, 4, 0);
        }
        
        /**
         * Every menu except the one owned by the given widget is hidden. Any other widget,
         * including null, hides all four.
         */
        public void closeAllOtherMenus(GWidget widget) {
            //close all other menu items, to avoid clutter
            if (widget != buttonOptions) {
                menuOptions.hide();
            }
            if (widget != buttonShading) {
                menuShading.hide();
            }
            if (widget != buttonSelect) {
                menuSelect.hide();
            }
            if (widget != buttonView) {
                menuView.hide();
            }
        }

    }
    
    class MyEventHandler implements libGui.EventHandlerInterface {
        
        @Override
        public void handleDrawOverlay(PGraphics pgDraw) {
        }
    }

}
