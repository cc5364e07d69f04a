/*
 * Draws one cell of an image cut into an equal grid, where columns are frames and rows are states.
 * The constructor sizes the grid, setFrame and setState pick an in-range cell, and draw shows only
 * that cell.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet{
  public int frameWidth, frameHeight;
  public int columns, rows;
  public int frame;  // column of the frame to draw
  public int state;  // row of the state to draw

  private Image image = null;

  public SpriteSheet(String filename, int numImgs, int numRows){
    try{
      image = ResourceLoader.loadSprite(filename);
    }catch (IOException e){
    }
    setGrid(numImgs, numRows);
  }

  private SpriteSheet(Image src, int numImgs, int numRows){
    image = src;
    setGrid(numImgs, numRows);
  }

  private void setGrid(int numImgs, int numRows){
    columns = numImgs;
    rows = numRows;
    // Integer division drops leftover pixels, so a 100-pixel-wide image with 3 columns gives
    // 33-pixel frames.
    this.frameWidth = image.getWidth() / numImgs;
    this.frameHeight = image.getHeight() / numRows;
    resetFrame();
    setState(0);
  }

  public final SpriteSheet copy(){
    // The copy shares the same Image but starts at frame 0 and state 0.
    return new SpriteSheet(image, columns, rows);
  }

  private void resetFrame(){
    frame = 0;
  }

  public final void setFrame(int frameNo) throws NumberFormatException {
    if (frameNo < 0 || frameNo > columns - 1){
      throw new NumberFormatException("Image number out of range: " + frameNo);
    }else{
      frame = frameNo;
    }
  }

  public final void setState(int stateNo) throws NumberFormatException{
    if (stateNo < 0 || stateNo > rows - 1){
      throw new NumberFormatException("State number out of range: " + stateNo);
    }else{
      state = stateNo;
    }
  }

  public final void draw(Graphics g, int x, int y){
    g.clipRect(x, y, frameWidth, frameHeight);
    // With frame 2 and frameWidth 16, the image is drawn at x-32, so column 2 falls inside the
    // clip.
    g.drawImage(image, x - (frameWidth * frame), y - (frameHeight * state),
      (Graphics.LEFT | Graphics.TOP));
    // clipRect only narrows the clip, so it is reset to the full screen for later drawing.
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

}
