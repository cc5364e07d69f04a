package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Turns items into wrapped rows in lines and pages through them from firstVisible, pageRows rows
 * at a time.
 */
public abstract class PagedListScreen extends BaseCanvas{
    private int textAreaWidth;   // Area width for drawing text.
    private int textAreaHeight;  // Area height for drawing text.
    private int scrollbarY;      // The Yy on screen to paint the scrollbar.
    private int drawY;           // Yy for item.
    private int parsedCount;     // Number of parsed items (listed in defined Vector).
    private int textX;           // Lowest coordinate to write text.
    private int topPadding;      // Vertical padding above text and images.
    private int rightPadding;    // Padding on the right of the text.
    private Vector lines=null;   // Dynamic items to display, having it wrapped into single lines (ListItem).
    private static Image backgroundImage=null;

    public PagedListScreen (String title){
        super(title);
        setPadding(5,15,5);
        scrollbarY=topPadding;
        drawY=topPadding;
        parsedCount=0;
    }

  /**
   * Presses above the command bar are ignored, and so is the gap between the two labels. The right
   * area fires rightCommand if set; anything else fires selectCommandSlot.
   */
  public final void pointerPressed (int x, int y){
         if (y>=screenHeight-commandBarHeight){
            if (x>1+leftLabelWidth&&x<screenWidth-rightLabelWidth-1) return;
            if (x>screenWidth-rightLabelWidth-1){
               if (rightCommand==null) return;
               commandAction(rightCommand,this);
            }else commandAction(selectCommandSlot,this);
         }
  }

  /** Padding used for displaying text and images. */
  public final void setPadding(int sx, int sy, int ex){
    textX=sx;
    topPadding=sy;
    rightPadding=ex; 
  }

  // Fills vector with multiple elements - each line (text=String, image=Image).
  private void layoutItems(){
    // Incremental: only items from parsedCount onward are laid out. Earlier rows are cleared only
    // while parsedCount is still 0.
    if (items==null)
      return;

    ListItem item = null;

    if (this.lines==null)
      this.lines = new Vector();
    else if (this.parsedCount==0)
      lines.removeAllElements();

    for (int loopVar = this.parsedCount; loopVar < this.items.size(); loopVar++){
      int tempX = this.textX;

      // Type 1 items are images. Their row gets "" as text so the next text item can put its first
      // line beside the image.
      if (this.getItemType(loopVar)==1){
        item = new ListItem (this, (Image) this.items.elementAt(loopVar), "");
        this.lines.addElement(item);
      }else{
        if (this.lines.size() > 0){
          item = (ListItem) this.lines.lastElement();
          // This identity check matches the "" literal set at 88, so only an image row still
          // waiting for text is reused.
          if ((item.image!=null) && item.text==""){
            tempX += item.image.getWidth();
            wrapText (loopVar, tempX, item);
          }else wrapText (loopVar, tempX, null);
        }else wrapText (loopVar, tempX, null);
      }
    }
    // Repeated refresh calls then only append rows for items added since.
    this.parsedCount = this.items.size();
  }

    public final void onSelect(final int keyCode){
        switch (keyCode){
            case Canvas.UP:
                if (--firstVisible<0) firstVisible=0;
                break;
            case Canvas.DOWN:
                // Keeps the last page full. With 12 lines and 5 rows per page, firstVisible stops
                // at 7. With fewer lines than pageRows it stays 0.
                if (++firstVisible+pageRows>lines.size()){
                    firstVisible=lines.size()>pageRows ? lines.size()-pageRows : 0;
                }
                break;
            default:
                break;
        }
        repaint();
    }

  public final void refresh(){
    if (title!=null)
      titleX = DataUtil.averageDistance(screenWidth, titleFont.textWidth(title));

    rowHeight = textFontHeight;
    commandBarHeight = commandFontHeight + 2;                                         // Height of command area or status bar.

    if (selectCommandSlot!=null) leftLabelWidth = commandFont.textWidth(selectCommandSlot.getLabel());
    if (rightCommand!=null) rightLabelWidth = commandFont.textWidth(rightCommand.getLabel());

    // Must come before layoutItems, since wrapText reads textAreaWidth.
    this.textAreaWidth = screenWidth - this.textX - this.rightPadding;
    this.textAreaHeight = screenHeight - this.topPadding - commandBarHeight;
    layoutItems();

    // pageRows is ceil((textAreaHeight - rowHeight) / rowHeight). For 100 and 12 that is 88/12 =
    // 7, plus 1 for the remainder 4, giving 8 rows.
    int freeSpace = textAreaHeight - rowHeight;
    pageRows = freeSpace/rowHeight; // How many rows can be drawn.
    pageRows += (freeSpace%rowHeight)>0 ? 1 : 0;

    repaint();
  }

    /** Wraps the text item at itemId into lines, the first one starting at lineX. */
    private void wrapText(int itemId, int lineX, ListItem item){
        // Width left after lineX, computed once and used for every line of this item.
        int nextLineX = textAreaWidth - lineX;
        int endPos = 0;
        int newLineOffset = 0;         // Offset string til next line.
        int len = ((String) items.elementAt(itemId)).length();
        while (endPos < len){
            String line = ((String) items.elementAt(itemId)).substring(newLineOffset , endPos);
            int remainingWidth = 0;     // Width of the chars taken so far.
            // Add next chars until the line is full.
            while (endPos < len && remainingWidth <= nextLineX)
                remainingWidth += textFont.charWidth(((String) items.elementAt(itemId)).charAt(endPos++));
            line = ((String) items.elementAt(itemId)).substring(newLineOffset, endPos);
            int before = newLineOffset;                 // Start index of current line

            // Check for a newline and break the line there.
            int index;
            // index is relative to line, so before is added to make it an offset into the whole
            // string.
            if ((index=line.indexOf("\n"))>-1){
                newLineOffset=index+before;
                line=((String) items.elementAt(itemId)).substring(before,newLineOffset);
                if (item==null) item=new ListItem(this,null,line);
                else item.text=line;
                // The reused image row is already in lines and must not be added twice.
                if (!lines.contains(item)) lines.addElement(item);
                // Later lines of this item get rows of their own.
                item=null;
                endPos=++newLineOffset;    // Skip newline char for next line.
            }else{
                int full = endPos;     // End of the filled line, where a word without a space is broken.
                String charAtPos = ((String) items.elementAt(itemId)).substring(endPos - 1, endPos);
                // Backs up to just after a space. Nothing is backed up when the text end was
                // reached.
                while (endPos - 1 > before && endPos < ((String) items.elementAt(itemId)).length() && !charAtPos.equals(" ")){
                    --endPos;
                    charAtPos = ((String) items.elementAt(itemId)).substring(endPos - 1, endPos);
                }
                // No space found: the word is cut before the overflowing char. At least one char
                // is kept, so the loop always advances.
                if (endPos < len && !charAtPos.equals(" ")) endPos = full - 1 > before ? full - 1 : full;
                line=((String) items.elementAt(itemId)).substring(before,endPos);
                if (item==null) item=new ListItem(this,null,line);
                else item.text = line;
                if (!lines.contains(item)) lines.addElement(item);
                item=null;
                newLineOffset=endPos;
            }
        }
    }

  /** Repaints the screen. */
  public final synchronized void paint (Graphics g){
      Graphics frontBuffer=null;
      // With a back buffer, everything is drawn off screen and copied to g at the end.
      if (backBuffer!=null){
         frontBuffer=g;
         g=backBuffer.getGraphics();
      }
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (backgroundImage != null){
      int bgX = backgroundImage.getWidth();
      int bgY = backgroundImage.getHeight();
      g.drawImage(backgroundImage, DataUtil.averageDistance(screenWidth, bgX), 
                  DataUtil.averageDistance(screenHeight , bgY), Graphics.TOP | Graphics.LEFT); 
    }

    if (title != null)
      titleFont.drawText(g, titleX, 1, title);

    ListItem item = null;

    int tempY = drawY;
    // Rows drawn never exceed lines.size(), and the DOWN clamp keeps firstVisible + maxY within
    // lines.
    int maxY = (this.pageRows < this.lines.size() ? this.pageRows : this.lines.size());
    TextRenderer.highlight = false;
    for (int loopVar = 0; loopVar < maxY; loopVar++){
      item = ((ListItem) this.lines.elementAt(loopVar + this.firstVisible));

      int tempX = this.textX;

      if (item.image!=null){
        // Anchor 20 is TOP | LEFT.
        g.drawImage(item.image,tempX,tempY,20);
        tempX += item.image.getWidth();
      }
      if (item.text!=null){
        this.textFont.drawText (g, tempX, tempY, item.text);
      }
      tempY+=item.height;
    }
    TextRenderer.highlight = false;
    if (lines.size() - pageRows > 0){
      // Maps firstVisible from 0..(lines - pageRows) onto the track less the 10 px thumb. With 20
      // lines, 8 rows, height 100 and firstVisible 12: 12 * 90 / 12 = 90.
      scrollbarY = this.firstVisible * (textAreaHeight - 10) / (lines.size() - pageRows);
      scrollbarY += topPadding;

      g.setColor(0xffffff);
      g.fillRect(screenWidth - 3, topPadding, 3, textAreaHeight);
      g.setColor(0);
      g.fillRect(screenWidth - 3, scrollbarY, 3, 10);
    }

    // Labels sit 2 px below the bar top. The bar is the command font height plus 2, set in
    // refresh.
    if (selectCommandSlot!=null) commandFont.drawText(g,1,screenHeight-commandBarHeight+2,selectCommandSlot.getLabel());
    if (rightCommand!=null) commandFont.drawText(g,screenWidth-rightLabelWidth-1,screenHeight-commandBarHeight+2,rightCommand.getLabel());
    if (frontBuffer!=null) frontBuffer.drawImage(backBuffer,0,0,20);

  }

    public final void onCommand(final Command command, final Displayable displayable){
        commandAction(command,displayable);
    }
}
