package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer{
  public static boolean highlight=false;        // True while chars are drawn on a highlight background.
  private int clipX,clipY,clipWidth,clipHeight; // Clip of the graphics, saved while drawing a char.
  private BitmapFont [] glyphs=new BitmapFont[4];   // List of alternative font sets.
  private int glyphCount=0;                    // Number of alternative glyphs to use.
  private BitmapFont current=null;             // Last glyph set chosen.

  /** Adds a new alternative glyph set to the list, up to four. */
  public final void addGlyph (BitmapFont glyph){
      if (glyphCount<4){
         glyphs[glyphCount++]=glyph;
         current=glyphs[0];
      }
  }

  public final int charWidth (char c){
      return glyphs[findGlyph(c)].glyphWidth(c);
  }

  private int charAscent (char c){
      return glyphs[findGlyph(c)].cellHeight;
  }

  /** Returns the height of a line. */
  public final int lineAscent(){
      return glyphs[0].cellHeight;
  }

  /** Returns the width of a string. */
  public final int textWidth (String str){
      int c=0,width=0;
      int len=str.length();
      while (len-->0) width+=charWidth(str.charAt(c++));
      return width;
  }

  /** Returns the height of the first char of a string. */
  public final int textAscent (String str){
      return charAscent(str.charAt(0));
  }

  private int findGlyph (char c){
      for (int p=0; p<glyphCount; p++) if (glyphs[p].hasGlyph(c)) return p;
      return 0;
  }

  private void selectGlyph (char c){
      for (int p=0; p<glyphCount; p++) if (glyphs[p].hasGlyph(c)){ current=glyphs[p]; return; }
      current=glyphs[0];
  }

  private void drawChar (Graphics g, int x, int y, char c){
     clipX=g.getClipX();
     clipY=g.getClipY();
     clipWidth=g.getClipWidth();
     clipHeight=g.getClipHeight();
     if (!current.hasGlyph(c)) selectGlyph(c);
     // Check for clipping so we can avoid drawing the glyph to the page.
     if (x>clipX+clipWidth||y>clipY+clipHeight||x<clipX-current.glyphWidth(c)||y<clipY-current.cellHeight) return;
     current.drawChar(g,x,y,c);
     g.setClip(clipX,clipY,clipWidth,clipHeight);
  }

  /** Draws string to the graphics. A * char turns highlight on while # turns it off. */
  public final void drawText (Graphics g, int x, int y, String str){
      int len=str.length();
      for (int p=0; p<len; p++){
          char c=str.charAt(p);
          if (c=='*') highlight=true;
          else if (c=='#') highlight=false;
          else{
             if (highlight){
                g.setColor(0xffe65c);
                g.fillRect(x,y,charWidth(c),charAscent(c)+1);
             }
             drawChar(g,x,y,c);
             x+=charWidth(c);
          }
      }
  }
}
