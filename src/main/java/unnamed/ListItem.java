/*
 * Holds one list row: an optional image, optional text, and the row's pixel height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ListItem{
  public Image image = null;
  public String text = null;
  public int height = 0;

  public ListItem (PagedListScreen p,Image image, String text){
    this.image = image;
    this.text = text;
    if (image != null){
      this.height = image.getHeight();
    }
    if (text != null){
      // With text, the height becomes the taller of the image and the font, so an image of 12 with
      // a font of 16 gives 16.
      if (PagedListScreen.textFontHeight > height){
        this.height = PagedListScreen.textFontHeight;
      }
    }
  }
}
