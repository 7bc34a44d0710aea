import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;

public class libGui
  implements PConstants
{
   

  /**
   * Optional margin around GListItems for whole list
   */
  public class MarginData extends FourValuesInAnInt {
    public MarginData()
    {
      super();
      set( 0, 0, 0, 0 );
    }
    
    public MarginData( int iLeft, int iTop, int iRight, int iBottom )
    {
      super();
      set( iLeft, iTop, iRight, iBottom );
    }
    
    // Each byte holds a value offset by 128
    public int left()   { return ( iValue & 0xFF ) - 128; }
    public int top()    { return ( iValue >> 8  & 0xFF ) - 128; }
    public int right()  { return ( iValue >> 16 & 0xFF ) - 128; }
    /**
     * The mask after the shift drops any sign bits, so a top byte of 128 or more still decodes to
     * 0 to 127.
     */
    public int bottom() { return ( iValue >> 24 & 0xFF ) - 128; }
  }
  
  protected GEventManager pUserEvent = null;
  
  public InterfaceColours DefaultColours = new InterfaceColours();
  public GBitmapText pTextNormal = new GBitmapText();
  public GBitmapText pTextSmall  = new GBitmapText();
  
  protected PApplet pApplet = null;
  
  protected PGraphics pCanvas = null;
  
  //----------------------------------------------------------
  //
  // List Class
  //
  // User-defined list of entries. Can be used for Combo lists
  // or just preformatted labels. Can be selected or just sit
  // there doing nothing.
  //
  
  // Not a Label. It needs to keep track of the current selection and size
  public class GList extends GWidget
  {
    public ArrayList            aItemList;
    
    public int                  clrFontNormal;
    public int                  clrFontActive;
    public int                  clrFontDisabled;
    public int                  clrBkgndActive;
    public MarginData           pEdgeBorder;
    
    public boolean              bCheckListSize;
    public boolean              bSimpleHilite;
    public int                  iSelectedItem;
    protected int               iActiveItem;  // mouseover or selected
    
    // Default constructor
    public GList()
    {
      aItemList       = new ArrayList();
      
      clrFontNormal   = DefaultColours.TextNormal;
      clrFontActive   = DefaultColours.TextActive;
      clrFontDisabled = DefaultColours.TextDisabled;
      clrBkgndActive  = DefaultColours.BkgndPressed;
      pEdgeBorder     = new MarginData( 2, 2, 2, 2 );
      bCheckListSize  = true;
      bSimpleHilite   = false;
      iSelectedItem   = -1;
      iActiveItem     = -1;
      
      generateNewId();
    }
    
    //
    // Helpers
    //
    
    // Colour the newest entry based only on its type
    protected void initNewItem()
    {
      // Assumes the item was just appended, so the newest entry is at size - 1.
      int iCount = aItemList.size() - 1;
      int iType = getItemType( iCount );
      // Type 1 is drawn as a separator and type 2 as a group label, so they take the disabled and
      // active colours. Any other type takes the normal colour.
      if ( iType == 1 ) {
        setItemColor( iCount, clrFontDisabled );
      } else if ( iType == 2 ) {
        setItemColor( iCount, clrFontActive );
      } else {
        setItemColor( iCount, clrFontNormal );
      }
      
      // A new item changes the total height, so the next draw() must re-run checkListSize().
      bCheckListSize = true;
    }
    
    
    //
    // Modifying list entries
    //
    
    // Add items. Text only
    public int addItem( String sText, int iType, int iSize )
    {
      // ArrayList.add always returns true, so the new item is always coloured by type. This
      // overrides any font colour passed to the constructor.
      if ( aItemList.add(
        new GListItem( sText, iType, iSize )
      ) ) {
        
        // Immediately initialize item
        initNewItem();
      }
      
      // Returns the index of the item just added, which is its position until items are removed.
      return aItemList.size() - 1;
    }
    
    public int addItem( String sText, int clrFont, int iType, int iSize )
    {
      if ( aItemList.add(
        new GListItem( null, sText, clrFont, iType, iSize )
      ) ) {
        
        // Immediately initialize item
        initNewItem();
      }
      
      return aItemList.size() - 1;
    }
    
    // Add items complete
    public int addItem( GStateImage pGlyph, String sText, int iType, int iSize )
    {
      if ( aItemList.add(
        new GListItem( pGlyph, sText, iType, clrFontNormal, iSize )
      ) ) {
        
        // Immediately initialize item
        initNewItem();
      }
      
      return aItemList.size() - 1;
    }
    
    public int addItem( GStateImage pGlyph, String sText, int clrFont, int iType, int iSize )
    {
      if ( aItemList.add(
        new GListItem( pGlyph, sText, clrFont, iType, iSize )
      ) ) {
        
        // Immediately initialize item
        initNewItem();
      }
      
      return aItemList.size() - 1;
    }
    
    public int getItemCount() { return aItemList.size(); }
    
    public boolean validItemIndex( int iIndex )
    {
      if ( iIndex >= 0 && iIndex < aItemList.size() ) return true;
      else return false;
    }
    
    /**
     * Returns null for any index outside 0..size-1. The accessors below rely on this to do nothing
     * on a bad index, or to return a default (-1, "", 0, false or null).
     */
    public GListItem getItem( int iIndex )
    {
      if ( validItemIndex( iIndex ) ) {
        return (GListItem)aItemList.get( iIndex );
      } else {
        return null;
      }
    }
    
    public void setItem( int iIndex, GStateImage pGlyph, String sLabel, int iType, int iSize )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.pGlyph = pGlyph;
        pItem.sLabel = sLabel;
        pItem.iType = iType;
        // Only a change of height forces a resize. Changing the type here does not recolour the
        // item; call setItemColor( iIndex ) for that.
        if ( pItem.iSize != iSize ) bCheckListSize = true;
        pItem.iSize = iSize;
      }
    }
    
    public int getItemType( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.iType;
      } else {
        return -1;
      }
    }
    
    public void setItemType( int iIndex, int iType )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.iType = iType;
      }
    }
    
    public GStateImage getItemImage( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.pGlyph;
      } else {
        return null;
      }
    }
    
    public void setItemImage( int iIndex, GStateImage pGlyph )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.pGlyph = pGlyph;
      }
    }
    
    public GBackground getItemBackground( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.pBackground;
      } else {
        return null;
      }
    }
    
    public void setItemBackground( int iIndex, GBackground pBackground )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.pBackground = pBackground;
      }
    }
    
    public boolean getItemEnabled( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.bIsEnabled;
      } else {
        return false;
      }
    }
    
    public void setItemEnabled( int iIndex, boolean b )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.bIsEnabled = b;
      }
    }
    
    public String getItemLabel( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.sLabel;
      } else {
        return "";
      }
    }
    
    public void setItemLabel( int iIndex, String sLabel )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.sLabel = sLabel;
      }
    }
    
    public boolean getItemChecked( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.bChecked;
      } else {
        return false;
      }
    }
    
    public void setItemChecked( int iIndex, boolean b )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.bChecked = b;
      }
    }
    
    public int getItemColor( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.clrFont;
      } else {
        return 0;
      }
    }
    
    public void setItemColor( int iIndex, int clr )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.clrFont = clr;
      }
    }
    
    /**
     * Recolours one item from its type, with the same rules as initNewItem(). This drops any
     * custom colour the item had.
     */
    public void setItemColor( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        if ( pItem.iType == 1 ) {
          pItem.clrFont = clrFontDisabled;
        } else
        if ( pItem.iType == 2 ) {
          pItem.clrFont = clrFontActive;
        } else {
          pItem.clrFont = clrFontNormal;
        }
      }
    }
    
    public Object getItemData( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.pData;
      } else {
        return null;
      }
    }
    
    public Object getSelectedItemData() {
      // Returns null while nothing is selected (-1).
      return getItemData( iSelectedItem );
    }
    
    public void setItemData( int iIndex, Object pUserData )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.pData = pUserData;
      }
    }
    
    // Returns TRUE if glyph of item has more than 1 state
    protected boolean isItemAToggle( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null && pItem.pGlyph != null ) {
        if ( pItem.pGlyph.iStateCount > 1 ) return true;
        else return false;
      } else {
        return false;
      }
    }
    
    // Set all item backgrounds. If type is specified, apply to all items with that type
    public void setItemBackgrounds( GBackground pNewBkgnd, int iType )
    {
      GListItem pItem;
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          // A negative iType applies the background to every item. Otherwise only items of that
          // exact type get it.
          if ( iType < 0 || pItem.iType == iType ) {
            pItem.setBackground( pNewBkgnd );
          }
        }
      }
    }
    
    public void setItemBackgrounds( GStateImage pImage, int style, int iType )
    {
      GListItem pItem;
      // One GBackground instance is built and passed to every matching item.
      GBackground pNewBkgnd = new GBackground( pImage, style );
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          if ( iType < 0 || pItem.iType == iType ) {
            pItem.setBackground( pNewBkgnd );
          }
        }
      }
    }
    
    // Give matching items a new rect-styled background
    public void setItemBackgroundStyles( int fillmode, int src, int iType )
    {
      GListItem pItem;
      // Create a standard rect background shared by the matching items
      GBackground pNewBkgnd = new GBackground();
      pNewBkgnd.setStyle( fillmode, src );
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          if ( iType < 0 || pItem.iType == iType ) {
            pItem.setBackground( pNewBkgnd );
          }
        }
      }
    }
    
    public void copyItemBackgroundsFrom( GBackground pBackground, int iType )
    {
      GListItem pItem;
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          if ( iType < 0 || pItem.iType == iType ) {
            pItem.copyBackgroundFrom( pBackground );
          }
        }
      }
    }
    
    public void remove()
    {
      GListItem pItem;
      // Each item is removed before the list is cleared. The widget itself is removed last.
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          pItem.remove();
        }
      }
      
      aItemList.clear();
      
      super.remove();
    }
    
    //
    // Styling
    //
    
    // Copies colours and background of the source list, then recolours all items
    public void copyStyleFrom( GList pSourceList )
    {
      if ( pSourceList != null ) {
        
        clrFontNormal   = pSourceList.clrFontNormal;
        clrFontActive   = pSourceList.clrFontActive;
        clrBkgndActive  = pSourceList.clrBkgndActive;
        clrFontDisabled = pSourceList.clrFontDisabled;
        
        // Copy background image and color
        copyBackgroundFrom( pSourceList );
        
        // Runs after the colours are copied, so every item is recoloured from the new palette.
        // Per-item custom colours are lost.
        resetItemFontColors();
      }
    }
    
    // Override this for no-arg default
    public void setBackgroundImage( GStateImage pImage, int state )
    {
      super.setBackgroundImage( pImage, state );
    }
    
    public void setBackgroundImage( GStateImage pImage ) {
      // With no state given, state 1 is used.
      setBackgroundImage( pImage, 1 );
    }
    
    public void setActiveColor( int newClr )
    {
      clrBkgndActive = newClr;
    }
    
    /**
     * Existing items keep their colours until resetItemFontColors() is called.
     */
    public void setFontColors( int clrNormal, int clrActive, int clrDisabled )
    {
      clrFontNormal   = clrNormal;
      clrFontActive   = clrActive;
      clrFontDisabled = clrDisabled;
    }
    
    // Left, top, right, bottom
    public void setEdgeBorder( int iLeft, int iTop, int iRight, int iBottom )
    {
      pEdgeBorder.set( iLeft, iTop, iRight, iBottom );
    }
    
    public void resetItemFontColors()
    {
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        setItemColor( i );
      }
    }
    
    // 
    // Display state
    //
    
    public void show( boolean tf )
    {
      // The list is deactivated whether it is being shown or hidden.
      setActive( false );
      setVisible( tf );
      
      redraw( 0 );
    }
    
    
    //
    // Draw and Events
    //
    
    // Grows Bottom so that all items fit
    public void checkListSize()
    {
      // Example: margins of 2 and 2 with three 20-pixel items give 64. If Height() is 50, Bottom
      // becomes Top + 64.
      int iFullSize = pEdgeBorder.top();
      int i;
      int iCount = aItemList.size();
      GListItem pItem;
      for ( i = 0; i < iCount; i++ ) {
        pItem = getItem( i );
        if ( pItem != null ) {
          iFullSize += pItem.iSize;
        }
      }
      iFullSize += pEdgeBorder.bottom();
      
      // Only increase size, not decrease
      if ( Height() < iFullSize ) {
        Bottom = Top + iFullSize;
      }
      
      // Cleared even when no growth was needed, so the sum is only redone after a change sets the
      // flag again.
      bCheckListSize = false;
    }
    
    
    //
    // Draw
    //
    
    // Returns 1 when disabled, 3 when hilited, 4 when selected, 5 when pressed, otherwise 0
    public int getDynamicItemState( GListItem pItem, int iIndex ) {
      // A null item gives 0. A disabled list or item gives 1 even when it is selected or hovered.
      if ( pItem != null ) {
        if ( isDisabled() || ! pItem.bIsEnabled ) {
          return 1;
        } else {
          if ( iIndex == iSelectedItem ) {
            // A selected item under the pointer or keyboard cursor reports 5 with or without a
            // button press.
            if ( iIndex == iActiveItem ) {
              return 5;
            } else {
              return 4;
            }
            
          } else {
            if ( iIndex == iActiveItem ) {
              // pUserEvent must be set before drawing whenever an unselected item is active.
              if ( pUserEvent.isButtonPressed( LEFT ) ) {
                return 5;
              } else {
                return 3;
              }
            }
          }
        }
      }
      
      return 0;
    }
    
    // How far to indent a group label by to match regular items
    public int getGroupTextIndent()
    {
      int iIndent = 0;
      int iCheck = 0;
      int i;
      int iCount = aItemList.size();
      GListItem pItem;
      for ( i = 0; i < iCount; i++ ) {
        pItem = getItem( i );
        if ( pItem != null ) {
          // Only normal items with a glyph count. Example: the widest glyph is 16 pixels, so the
          // indent is 22. With no glyphs the indent is 0.
          if ( pItem.iType == 0 && pItem.pGlyph != null ) {
            iCheck = pItem.pGlyph.Width() + 6;
            if ( iIndent < iCheck ) {
              iIndent = iCheck;
            }
          }
        }
      }
      
      return iIndent;
    }
    
    public void drawBackground()
    {
      if ( pBackground != null ) pBackground.draw( this, 0 );
    }
    
    public void draw()
    {
      int i;
      int iCount = aItemList.size();
      
      // Runs before any item position is computed, so Bottom already fits all items when the rows
      // are laid out.
      if ( bCheckListSize ) {
        checkListSize();
      }
      int iGroupTextIndent = getGroupTextIndent();
      
      int iLeft   = Left + pEdgeBorder.left();
      int iRight  = Right - pEdgeBorder.right();
      int iWidth  = ( iRight - iLeft );
      // Label text is inset 4 pixels inside the edge border on both sides.
      int iTextLeft = iLeft + 4;
      int iTextRight = iRight - 4;
      
      int iTop    = Top + pEdgeBorder.top();
      GListItem pItem;
      int iState = 0;
      
      int clrActive = clrBkgndActive;
      
      // Hilite with a plain filled rect, unless the background has an image
      // or a rect style of 2 or more; then the hilite is embossed
      boolean bUsePlainBorder = (
        pBackground == null
        || ( pBackground != null && pBackground.pImage == null && pBackground.iRectStyle < 2 )
      );
      
      // Style is pushed before drawing and popped after the loop, so the stroke and fill changes
      // here do not leak to other widgets.
      pCanvas.pushStyle();
      
      drawBackground();
      
      // Save color but leave font
      pTextNormal.pushColor();
      pTextSmall.pushColor();
      
      pTextNormal.setColor( clrFontNormal );
      pTextSmall.setColor( clrFontDisabled );
      
      pCanvas.noStroke();
      pCanvas.noFill();
      
      for ( i = 0; i < iCount; i++ ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          
          switch ( pItem.iType ) {
             
            // Separator line
            case 1:
              // iState is reused here as the half-height offset. Example: a 10-pixel separator is
              // drawn 5 pixels below the row top.
              iState = pItem.iSize / 2;
              pCanvas.stroke( pItem.clrFont );
              pCanvas.line( iLeft, iTop + iState, iRight, iTop + iState );
              pCanvas.noStroke();
            break;
            
            // Group label
            case 2:
              pTextNormal.setColor( pItem.clrFont );
              pItem.drawLabel( iTextLeft, iTop, iTextRight, iTop + pItem.iSize, 0, false );
            break;
            
            default:
              iState = getDynamicItemState( pItem, i );
              // State 4 (selected but not active) is not hilited. Only hover (3) and press or
              // active selection (5) are.
              boolean bIsHilited = ( iState == 3 || iState >= 5 );
              
              // An item background takes the place of the hilite rect
              if ( pItem.pBackground != null ) {
                // The item background spans Left to Right, ignoring the side edge borders.
                pItem.pBackground.draw( Left, iTop, Right, iTop + pItem.iSize, iState );
              } else
              if ( bIsHilited ) {
                if ( bUsePlainBorder ) {
                  pCanvas.fill( clrActive );
                  pCanvas.stroke( DefaultColours.BorderPressed );
                  pCanvas.rect( iLeft, iTop, iWidth, pItem.iSize );
                } else {
                  drawEmbossedRect( iLeft, iTop, iWidth, pItem.iSize, clrActive, true );
                }
                pCanvas.noFill();
              }
              
              if ( isDisabled() || ! pItem.bIsEnabled ) {
                pTextNormal.setColor( clrFontDisabled );
              } else
              if ( bIsHilited ) {
                pTextNormal.setColor( clrFontActive );
              } else {
                pTextNormal.setColor( pItem.clrFont );
              }
              
              pItem.drawLabel( iTextLeft, iTop, iTextRight, iTop + pItem.iSize, iGroupTextIndent, bIsHilited );
            break;
          }
          
          // Every item advances the row by its own height, including separators and group labels.
          iTop += pItem.iSize;
        }
      }
      
      pCanvas.popStyle();
      
      // Restore color but not font settings
      pTextNormal.popColor();
    }
    
    
    //
    // Item index
    //
    
    
    public int getSelectedItem()
    {
      return iSelectedItem;
    }
    
    public boolean setSelectedItem( int iNum )
    {
      if ( validItemIndex( iNum ) ) {
        iSelectedItem = iNum;
        iActiveItem = iNum;
        // The active item is moved to the selection so the keyboard cursor starts from it.
        redraw( 0 );
        return true;
      } else {
        return false;
      }
    }
    
    public int getActiveItem()
    {
      return iActiveItem;
    }
    
    public boolean setActiveItem( int iNum )
    {
      // Does not redraw. The caller must call redraw() if the hilite should change at once.
      if ( validItemIndex( iNum ) ) {
        iActiveItem = iNum;
        return true;
      } else {
        return false;
      }
    }
    
    
    public int getNextAvailableItem( int iStart )
    {
      int iCount = aItemList.size();
      
      // In case there are no available items in list
      int iNext = iStart;
      int i;
      GListItem pItem;
      
      // Visits at most iCount positions, wrapping past the end. Example: count 5 and start 3 check
      // 4, 0, 1, 2, 3. A start of -1 begins at 0. On an empty list the start is returned
      // unchanged.
      for ( i = 0; i < iCount; i++ ) {
        iNext++;
        if ( iNext >= iCount ) iNext = 0;
        pItem = getItem( iNext );
        if ( pItem != null ) {
          // Only enabled normal items (type 0) can take the cursor. Separators and group labels
          // are skipped.
          if ( pItem.bIsEnabled && pItem.iType == 0 ) {
            return iNext;
          }
        }
      }
      
      // In case there are no other available items in list to select
      return iStart;
    }
    
    public int getPrevAvailableItem( int iStart )
    {
      int iCount = aItemList.size();
      
      // In case there are no available items in list
      int iNext = iStart;
      int i;
      GListItem pItem;
      for ( i = 0; i < iCount; i++ ) {
        iNext--;
        // A start of -1 or 0 wraps to the last item.
        if ( iNext < 0 ) iNext = iCount - 1;
        pItem = getItem( iNext );
        if ( pItem != null ) {
          if ( pItem.bIsEnabled && pItem.iType == 0 ) {
            return iNext;
          }
        }
      }
      
      // In case there are no other available items in list to select
      return iStart;
    }
    
    public int getHoverIndex() {
      int iIndex = -1;
      // The comparisons are strict, so a pointer exactly on an edge or row boundary hits nothing.
      if ( pApplet.mouseX > Left && pApplet.mouseX < Right ) {
        int iCount = aItemList.size();
        int iY1 = Top;
        int iY2 = 0;
        int i;
        GListItem pItem;
        for ( i = 0; i < iCount; i++ ) {
          pItem = getItem( i );
          if ( pItem != null ) {
            iY2 = iY1 + pItem.iSize;
            if ( pItem.iType == 0 && pItem.bIsEnabled ) {
              if ( pApplet.mouseY > iY1 && pApplet.mouseY < iY2 ) {
                iIndex = i;
                break;
              }
            }
          }
          // Advances even past skipped items, so the rows below keep their true offsets.
          iY1 = iY2;
        }
      }
      
      return iIndex;
    }
    
    public boolean handlePointerEvent()
    {
      boolean bDidSomething = false;
      switch( pUserEvent.iPointerEvent ) {
        case 501:
          
          // The active item follows the pointer. The selection only changes when the left button
          // is released.
          iActiveItem = getHoverIndex();
          bDidSomething = true;
          
          redraw( 0 );
        break;
        
        case 502:
          if ( pUserEvent.getButton() == LEFT ) {
            // Only commit a valid active item
            if ( validItemIndex( iActiveItem ) ) {
              iSelectedItem = iActiveItem;
            
              // The handler is called before the redraw. If globalKeyEvent( 31, 0 ) returns true,
              // the redraw is skipped.
              callbackEventHandler( this, 500 );
              if ( ! globalKeyEvent( 31, 0 ) ) {
                redraw( 0 );
              }
            }
          }
          bDidSomething = true;
        break;
        
        case 503:
        case 506:
          
          // Pointer motion only moves the hilite. It reports false even when it redraws.
          int iNewActive = getHoverIndex();
          if ( iActiveItem != iNewActive ) {
            
            // Do not change item selection until mouse-up
            iActiveItem = iNewActive;
            redraw( 0 );
          }
        break;
      }
      
      return bDidSomething;
    }
    
    public boolean handleKeyEvent()
    {
      boolean bDidSomething = false;
      
      if ( pUserEvent.iKeyEvent == 1005 || pUserEvent.iKeyEvent == 1004 ) {
        // 1004 activates and 1005 deactivates. Activating puts the cursor on the current
        // selection, and deactivating clears it to -1.
        setActive( pUserEvent.iKeyEvent == 1004 );
        
        if ( isActive() ) {
          iActiveItem = iSelectedItem;
        } else {
          iActiveItem = -1;
        }
        bDidSomething = true;
        
        redraw( 0 );
      
      // Low-level events
      } else
      if ( pUserEvent.iKeyEvent == 401 ) {
        switch ( pUserEvent.iKeyCode )
        {
          // Commit selection
          case ENTER:
          case RETURN:
          case 32:
            // The active index is copied without a range check, so the selection follows it even
            // when it is -1.
            iSelectedItem = iActiveItem;
            
            callbackEventHandler( this, 500 );
            if ( ! globalKeyEvent( 31, 0 ) ) {
              redraw( 0 );
            }
            bDidSomething = true;
          break;
          
          case TAB:
            // Tab is consumed with no other effect.
            bDidSomething = true;
          break;
          
          // Cursor key movement
          case 37:
          case 38:
            // 37 and 38 step back and 39 and 40 step forward, both wrapping around the enabled
            // normal items.
            iActiveItem = getPrevAvailableItem( iActiveItem );
            bDidSomething = true;
            redraw( 0 );
          break;
          
          case 39:
          case 40:
            iActiveItem = getNextAvailableItem( iActiveItem );
            bDidSomething = true;
            redraw( 0 );
          break;
        }
      }
      
      return bDidSomething;
    }
    
    public boolean handleFocus()
    {
      // Always takes focus and reports the event handled.
      setFocus( this );
      return true;
    }
    
  } // GList
  

}
