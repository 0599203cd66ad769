/*
 * Paints a splash screen: a solid background over the whole canvas with, if it loaded, a message
 * image centred on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class intro extends Canvas
{
  private spoker parent = null;
  
  Image intromess = null;
      
  //-------------------------------------------------------------------------- 

  public intro(spoker p)
  {
    parent = p; 

    try 
    { 
      // The path comes from the parent's code, so "default" gives "/default/intromess.png"; if
      // loading fails the field stays null.
      intromess  = Image.createImage("/" + parent.code + "/intromess.png"); 
    } 
    catch (Exception e) {}
  }

  //-------------------------------------------------------------------------- 

  public void paint(Graphics g) 
  {  
    g.setColor(188, 13, 145);               
    g.fillRect(0, 0, getWidth(), getHeight());      
    
    if (intromess != null) g.drawImage(intromess, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);        
  }
}
