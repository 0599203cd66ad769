/*
 * Runs the game as a MIDlet. The constructor picks a resource folder from the "code" property and
 * builds the game canvas. The first startApp shows the splash, reads the folder's param text,
 * loads or seeds two stored counters into the canvas, initialises it and then shows it. getSValue
 * and getNValue look up "key: value" lines in such text, and readRecord and writeRecord store
 * counters as one byte per character. Commands become softkey presses on the canvas.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class spoker extends MIDlet implements CommandListener 
{  
  spokerCanvas canvas;      
  Display      display = null;          
  String       fille = "", param = "", code = ""; // fille property, param file content and resource folder (jar/[code])
  RecordStore  db = null; // for savings (jetons and points)     
  intro        splash = null; // for splash screen                 
    
  //--------------------------------------------------------------------------    
      
  public spoker() 
  {	 
    code = getAppProperty("code"); 
    // A missing or empty property falls back to "default", which names the folder under the jar
    // root that resources are loaded from.
    if ((code == null) || (code.equals(""))) code = "default";
    
    fille = getAppProperty("fille");    
    
    // The canvas must exist before startApp, because initRMS writes its jetons and points fields.
    canvas = new spokerCanvas(this);    
  }

  //--------------------------------------------------------------------------
   
  public void startApp() 
  {		      
    display = Display.getDisplay(this);    
    Displayable d = display.getCurrent();    
    
    // A non-null current screen means startApp already ran, so that screen is shown again and the
    // loading below is not repeated.
    if (d != null)
    {
      setDisplayable(d);
    }
    else
    {
      // The splash is shown first so the screen is not empty while the param file, record store
      // and canvas are prepared.
      setDisplayable(splash = new intro(this));      
      
      //-----------------------------------------------------     
      // read param file
      //-----------------------------------------------------
      
      param = readText(code + "/param.txt", false);
      
      //-----------------------------------------------------            
      // read (or create) rms
      //-----------------------------------------------------
      
      initRMS();
      
      //-----------------------------------------------------            
      // launch game
      //-----------------------------------------------------      
      
      canvas.init();     
      
      //-----------------------------------------------------
      // remove splash
      //-----------------------------------------------------
     
      splash.intromess = null;
      splash = null;      
      setDisplayable(canvas);   
    }        
  }

  //--------------------------------------------------------------------------  
  
  public void initRMS()
  {    
    try
    {
      db = RecordStore.openRecordStore("spoker", true); // created if missing
      
      // Record IDs start at 1, so a next ID of 1 means no record was ever added to the store.
      if (db.getNextRecordID() == 1) // empty db 
      {        
        String defpoints = getAppProperty("demopoints");
        if ((defpoints == null) || (defpoints.equals(""))) defpoints = "0"; 
                
        // These empty records get IDs 1 and 2, which must exist before writeRecord can call
        // setRecord on them.
        db.addRecord(null, 0, 0); // jetons
        db.addRecord(null, 0, 0); // points
        writeRecord(1, "3000"); // default        
        writeRecord(2, defpoints); // default                  
        canvas.jetons = 3000;
        // A non-numeric "demopoints" such as "abc" throws here, and the outer catch then sets
        // jetons to 1500.
        canvas.points = Integer.parseInt(defpoints);        
      }
      else
      {
        // A record that is empty, over 32 bytes or not numeric reads as "" or fails to parse, so
        // the counter falls back to 0.
        try { canvas.jetons = Integer.parseInt(readRecord(1)); } catch (Exception e) { canvas.jetons = 0; }    
        try { canvas.points = Integer.parseInt(readRecord(2)); } catch (Exception e) { canvas.points = 0; }  
      }
    }
    catch (Exception e) 
    { 
      // Reached when any step above throws outside the inner handlers; jetons gets 1500 and points
      // keeps whatever the canvas already held.
      canvas.jetons = 1500; 
      System.out.println(e); // no RMS
    }    
  }  
  
  //--------------------------------------------------------------------------  
  
  public void pauseApp() 
  {    
  }
  
  //--------------------------------------------------------------------------  
  
  public void destroyApp(boolean unconditional) 
  {
    if (db != null)
    {  
      try { db.closeRecordStore(); } catch (Exception e) { System.out.println(e); }  
    }
    
    if (canvas != null) canvas.stop();
  }
  
  //--------------------------------------------------------------------------

  public void exitRequested()
  {    
    // destroyApp is called here by hand because the platform does not call it after
    // notifyDestroyed.
    destroyApp(false);
    notifyDestroyed();
  }  
  
  //--------------------------------------------------------------------------  
             
  public void setDisplayable(Displayable d)
  {				
    display = Display.getDisplay(this);   
    display.setCurrent(d);
  }
  
  //--------------------------------------------------------------------------  
  
  public String getSValue(String buff, String key)
  {
    int idx, nxt, fin;
    String val = "";
    
    if ((idx = buff.indexOf("\n" + key + ":")) != -1) // "\n" : for first param in file
    {
      nxt = buff.indexOf(":", idx);            
      
      // The value ends at the newline, or the end of the text, or an earlier semicolon, so
      // "\nspeed: 12 ; fast\n" gives "12".
      fin = buff.indexOf("\n", nxt + 1);
      // A key on the last line with no trailing newline still yields its value, running to the end
      // of the text.
      if (fin == -1) fin = buff.length();
      idx = buff.indexOf(";", nxt + 1);      
      if ((idx > 0) && (idx < fin)) fin = idx; 
            
      val = buff.substring(nxt + 1, fin).trim();
    }    
    
    return val;
  }
  
  //--------------------------------------------------------------------------  
  
  public int getNValue(String buff, String key)
  {    
    String sval = getSValue(buff, key);
    int    nval = 0;
           
    // Absent keys give "" and so 0, but a present value that is not an integer, such as "12 ms",
    // makes parseInt throw NumberFormatException to the caller.
    if (!sval.equals("")) nval = Integer.parseInt(sval);   
    
    return nval;    
  }
  
  //--------------------------------------------------------------------------  
  
  public String readText(String name, boolean removeCR)
  {
    String content = "";    
    int    c;
    
    try
    {      
      InputStream is = getClass().getResourceAsStream("/" + name);
      
      while ((c = is.read()) != -1)
      {
        if ((c == 13) && removeCR) continue; // CR
        
        // Everything from the first '$' on is dropped, so "a:1\n$b:2" yields "a:1\n".
        if (c == '$') break; // end of content marker
        
        content += (char) c;
      }
      
      is.close();    
    }
    catch (Exception e) 
    { 
      // On any failure, including a missing resource whose stream is null, the result is the
      // exception's text rather than an empty string.
      content = "" + e; 
    }    
    
    return content;
  }
  
  //--------------------------------------------------------------------------  
  
  public String readRecord(int numb)
  {
    String val = "";
    int    r = 0;    
    // A record longer than 32 bytes makes getRecord throw, which leaves the result empty.
    byte   r_buff[] = new byte[32]; 
         
    try
    {     
      r = db.getRecord(numb, r_buff, 0); 
      
      for (int a = 0; a < r; a++) val += (char) r_buff[a];      
    }
    catch (Exception e) 
    { 
      System.out.println(e);
    }    
    
    return val;
  }
  
  //--------------------------------------------------------------------------    
    
  public void writeRecord(int numb, String str)
  {
    int    len = str.length();
    byte   r_buff[] = new byte[len]; 
    
    for (int a = 0; a < len; a++)
    {
      // Only the low 8 bits of each char are kept, which is enough for the digit strings stored
      // here.
      r_buff[a] = (byte) str.charAt(a); 
    }
      
    try
    {     
      db.setRecord(numb, r_buff, 0, len); 
    }
    catch (Exception e) 
    { 
      System.out.println(e);
    }    
  }  
  
  //--------------------------------------------------------------------------

  public void commandAction(Command c, Displayable s) 
  {       
    // cmdquitter and cmdmenu act as softkey 1; cmdjouer, cmdrejouer and cmdrecrediter act as softkey 2.
    if      (c == canvas.cmdjouer) canvas.keyPressed(canvas.KEY_SOFTKEY2);
    else if (c == canvas.cmdmenu) canvas.keyPressed(canvas.KEY_SOFTKEY1);
    else if (c == canvas.cmdquitter) canvas.keyPressed(canvas.KEY_SOFTKEY1);    
    else if ((c == canvas.cmdrejouer) || (c == canvas.cmdrecrediter)) canvas.keyPressed(canvas.KEY_SOFTKEY2);
  }
    
  //--------------------------------------------------------------------------
}
