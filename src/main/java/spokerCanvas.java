/*
 * Runs a five-card draw video poker game on a MIDP Canvas. init reads layout values and labels
 * from the parent's parameters, loads images and starts a thread whose run loop calls tick and
 * repaint about every 120 ms. keyPressed moves the string etape through "mise" (pick a bet of 5 or
 * 25), "choisi" (move the cursor and toggle held cards), "change" (redraw unheld cards) and
 * "bravo" (show the result). combien scores the hand and adds the payout to jetons and points, and
 * both are saved through parent.writeRecord. The countdown fields help, regle, istrip, tabgain and
 * bravotempo are set by keys and lowered by tick, and they decide which overlay paint draws.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class spokerCanvas extends Canvas implements Runnable
{
    /**
     * Filled in the constructor from the device's game-action codes; the softkey fields get fixed
     * codes there instead, and KEY_SOFTKEY3 can be replaced in init.
     */
    int KEY_DOWN_ARROW = 0;
    int KEY_UP_ARROW = 0;
    int KEY_LEFT_ARROW = 0;
    int KEY_RIGHT_ARROW = 0;
    int KEY_SOFTKEY1 = 0;
    int KEY_SOFTKEY2 = 0;
    int KEY_SOFTKEY3 = 0;
    /**
     * Target length of one run loop cycle in milliseconds.
     */
    private int	MILLIS_PER_TICK = 120;
    /**
     * Points needed per unlocked strip: calculNumStripMax divides points by it, and the progress
     * bar in paint empties at five times this value.
     */
    int SEUIL = 200;

    Graphics ofs;

    Command cmdquitter;
    Command cmdjouer;
    Command cmdmenu;
    Command cmdrejouer;
    Command cmdrecrediter;


    /**
     * numstripmax as last acknowledged; initTableau compares the two to decide whether a newly
     * unlocked strip must be shown.
     */
    int ancien = 0;
    int xmenujetons;
    int ymenujetons;
    int xmenupoints;
    int ymenupoints;
    String vousgagnez = "";

    String tira = "";
    String suffixe = "";
    String modele = "";
    String strip = "";
    int ymodele = 0;


    int regle = 0;
    /**
     * numstripmax is the count of unlocked strips (0 to 5), numstrip the strip being shown, and
     * istrip the ticks left to show it.
     */
    int numstripmax = 0;
    int numstrip = 0;
    int istrip = 0;
    Image tampon = null;
    Image imstrip = null;
    int xbaro;
    int ybaro;
    int wbaro;
    int hbaro;
    /**
     * Ticks left on the result screen; when tick brings it to zero the next hand starts.
     */
    int bravotempo = 0;
    int lastxg;
    /**
     * Vertical offset shared by the paytable, rules and strip images; the arrow keys scroll it in
     * steps of 4.
     */
    int ytabgain = 0;
    int tabgain = 0;
    /**
     * Index of the scored hand, 0 to 9, into libcombs, gains5 and gains25.
     */
    int nucomb = 0;
    int xdecakeep;
    int ydecakeep;

    int help = 0;
    int ydecavaleur;

    /**
     * Card under the cursor during "choisi", from 1 to 5.
     */
    int cartechoisie;
    int xg;
    int yg;
    /**
     * Only slots 1 to 5 are used: 0 is a face-down card, a positive value is a card number from 1
     * to 52, and a negative value is a held card.
     */
    int tir[];
    int gains5[];
    int gains25[];
    String libcombs[];
    Image reglim = null;
    Image tabgainim;
    Image keep;
    Image bravo;
    Image dos;
    Image face;
    Image helpim;
    Image coul[];
    Image digit[];


    /**
     * When set, doRefresh removes and restores this canvas as the current displayable.
     */
    boolean refresh = false;
    boolean doublebuffer = true;
    boolean inpaint = false;
    boolean flagaff = true;
    boolean flagtick = true;

    String code = "";
    /**
     * Phase of the hand: "init", "mise", "choisi", "change" or "bravo".
     */
    String etape = "init";
    String buffer = "";
    String error = "";
    /**
     * "rien" for the title screen, "running" during play, "plugold" while the refill prompt is up.
     */
    String status = "rien";

    Random random = new Random();
    int largeur;
    int hauteur;
    /**
     * Horizontal step between the digits drawn by affCompteur.
     */
    int decacompteur = 5;
    spoker parent;

    // Lancement de la classe
    public spokerCanvas( spoker caller )
    {
	// The parent supplies parameters, saved records, command handling and the display.
	parent = caller;
	largeur = getWidth();
	hauteur = getHeight();
	KEY_UP_ARROW = getKeyCode(UP);
	KEY_DOWN_ARROW = getKeyCode(DOWN);
	KEY_LEFT_ARROW = getKeyCode(LEFT);
	KEY_RIGHT_ARROW = getKeyCode(RIGHT);
	KEY_SOFTKEY1 = -10;
	KEY_SOFTKEY2 = getKeyCode(GAME_A);
	KEY_SOFTKEY3 = -5;
    }


    public void init()
    {

	status = "rien";

	tir = new int[6];

	// The fallback comes from the "modele" parameter; fille is also the file-name prefix of the
	// strip images loaded in paint.
	if (parent.fille == null || parent.fille.equals("")) parent.fille = parent.getSValue( parent.param, "modele");
	modele = parent.fille.toUpperCase();
	ymodele = parent.getNValue( parent.param, "ymodele");
	xbaro = parent.getNValue( parent.param, "xbaro");
	ybaro = parent.getNValue( parent.param, "ybaro");
	wbaro = parent.getNValue( parent.param, "wbaro");
	hbaro = parent.getNValue( parent.param, "hbaro");
	suffixe = parent.getSValue( parent.param, "suffixe");
	code = parent.getSValue( parent.param, "code");


	// For one device code, paint draws straight to the screen instead of through tampon.
	if (code.equals("F500i")) {
	    doublebuffer = false;
	}else{
	    doublebuffer = true;
	}




	// For one device code the third softkey gets another code; keyPressed also maps that code back
	// to KEY_SOFTKEY3.
	if (code.equals("GX15")) {

	    KEY_SOFTKEY3 = -20;

	}

	if (code.equals("Z1010")) {

	    refresh = true;
	}

	xmenupoints = parent.getNValue( parent.param, "xmenupoints");
	ymenupoints = parent.getNValue( parent.param, "ymenupoints");
	xmenujetons = parent.getNValue( parent.param, "xmenujetons");
	ymenujetons = parent.getNValue( parent.param, "ymenujetons");

	xpoints = parent.getNValue( parent.param, "xpoints");
	ypoints = parent.getNValue( parent.param, "ypoints");
	xjetons = parent.getNValue( parent.param, "xjetons");
	yjetons = parent.getNValue( parent.param, "yjetons");
	xmise = parent.getNValue( parent.param, "xmise");
	ymise = parent.getNValue( parent.param, "ymise");
	xgain = parent.getNValue( parent.param, "xgain");
	ygain = parent.getNValue( parent.param, "ygain");
	xdoigtC = parent.getNValue( parent.param, "xdoigtC");
	ydoigtC = parent.getNValue( parent.param, "ydoigtC");
	xcarte = parent.getNValue( parent.param, "xcarte");
	ycarte = parent.getNValue( parent.param, "ycarte");
	icarte = parent.getNValue( parent.param, "icarte");
	xdoigtMIN = parent.getNValue( parent.param, "xdoigtMIN");
	xdoigtMAX = parent.getNValue( parent.param, "xdoigtMAX");
	xdoigtCHG = parent.getNValue( parent.param, "xdoigtCHG");
	ydoigtMM = parent.getNValue( parent.param, "ydoigtMM");
	xCHG = parent.getNValue( parent.param, "xCHG");
	xMIN = parent.getNValue( parent.param, "xMIN");
	xMAX = parent.getNValue( parent.param, "xMAX");
	ybouton = parent.getNValue( parent.param, "ybouton");
	ydecavaleur = parent.getNValue( parent.param, "ydecavaleur");
	xdecakeep = parent.getNValue( parent.param, "xdecakeep");
	ydecakeep = parent.getNValue( parent.param, "ydecakeep");
	ybravo1 = parent.getNValue( parent.param, "ybravo1");
	ybravo2 = parent.getNValue( parent.param, "ybravo2");
	decabravo = parent.getNValue( parent.param, "decabravo");




	// Each image comes from a folder named by parent.code, and loadImage yields null for any file
	// it cannot read.
	fond = loadImage("fond.png");
	dos = loadImage("dos.png");
	face = loadImage("carte.png");
	doigtH = loadImage("doigtH.png");
	doigtB = loadImage("doigtB.png");
	miseMIN = loadImage("misemin.png");
	miseMAX = loadImage("misemax.png");
	changebout = loadImage("changebout.png");
	bravo = loadImage("bravo.png");
	keep = loadImage("keep.png");
        plugoldim = loadImage("plugold.png");

	coul = new Image[4];
	for (int c=0;c<=3;c++){ coul[c] = loadImage("c" + c + ".png");}
		
	digit = new Image[10];
        for (int c=0;c<=9;c++){ digit[c] = loadImage(c + ".png");}
	// For example, 10-pixel-wide digits give a step of 11.
	decacompteur = 1+digit[0].getWidth();		
	libcombs = new String[10];
	gains5 = new int[10];
	gains25 = new int[10];
	// Payout for each nucomb when 5 is bet; for example, three of a kind (3) pays 8 here and 30 in
	// gains25.
	gains5[0] = 0;
	gains5[1] = 3;
	gains5[2] = 5;
	gains5[3] = 8;
	gains5[4] = 10;
	gains5[5] = 13;
	gains5[6] = 18;
	gains5[7] = 35;
	gains5[8] = 100;
	gains5[9] = 200;


	gains25[0] = 0;
	gains25[1] = 12;
	gains25[2] = 25;
	gains25[3] = 30;
	gains25[4] = 38;
	gains25[5] = 50;
	gains25[6] = 70;
	gains25[7] = 200;
	gains25[8] = 500;
	gains25[9] = 900;
	for (int c=0;c<=9;c++){
	    libcombs[c] = parent.getSValue( parent.param, "lib" + c);

	}
	// Only the first label is tested; if it is empty, all ten labels are replaced by the defaults.
	if (libcombs[0].equals("")) {
	    libcombs[0] = "La banque gagne";
	    libcombs[1] = "Une paire !";
	    libcombs[2] = "Deux paires !";
	    libcombs[3] = "Brelan !";
	    libcombs[4] = "Suite !";
	    libcombs[5] = "Couleur !";
	    libcombs[6] = "Full !";
	    libcombs[7] = "Carre !";
	    libcombs[8] = "Suite Couleur";
	    libcombs[9] = "Suite Royale";
	}
	
	vousgagnez = parent.getSValue( parent.param, "vousgagnez");
	if (vousgagnez.equals("")) vousgagnez = "Vous gagnez";

	// The bet cursor starts on the 25 button; initCoup moves it to 5 when fewer than 25 chips
	// remain.
	lastxg = xdoigtMAX;

	// Gestion des commandes
	String quitter = parent.getSValue( parent.param, "quitter");
	if (quitter.equals("")) quitter = "Quitter";
	cmdquitter = new Command(quitter, Command.SCREEN, 1);		
	String jouer = parent.getSValue( parent.param, "jouer");
	if (jouer.equals("")) jouer = "Jouer";
	cmdjouer = new Command(jouer, Command.SCREEN, 1);		
	String menu = parent.getSValue( parent.param, "menu");
	if (menu.equals("")) menu = "Menu";
	cmdmenu = new Command(menu, Command.SCREEN, 1);		
	String rejouer = parent.getSValue( parent.param, "rejouer");
	if (rejouer.equals("")) rejouer = "Rejouer";
	cmdrejouer = new Command(rejouer, Command.SCREEN, 1);		
	String recrediter = parent.getSValue( parent.param, "recrediter");
	if (recrediter.equals("")) recrediter = "Recrediter";
	cmdrecrediter = new Command(recrediter, Command.SCREEN, 1);		
	addCommand(cmdquitter);
	addCommand(cmdjouer);
	setCommandListener(parent);


	// Setting ancien to the same value keeps an already earned strip from being shown at startup.
	numstripmax = calculNumStripMax(points);
	ancien = numstripmax;

	// The buffer must exist before the thread starts, since paint draws into ofs when doublebuffer
	// is set.
	if (doublebuffer) {
	    tampon = Image.createImage( largeur, hauteur);
	    ofs = tampon.getGraphics();
	}

	// run keeps looping only while animationThread is this thread, so stop ends it by clearing the
	// field.
	animationThread = new Thread(this);
	animationThread.start();


    }

    /**
     * Title screen commands: Quit and Play.
     */
    public void menudebut()
    {
	removeCommand( cmdmenu);
	addCommand( cmdquitter);
	removeCommand( cmdrejouer);
	removeCommand( cmdrecrediter);
	addCommand( cmdjouer);
	doRefresh();
    }

    /**
     * During play only the Menu command is offered.
     */
    public void menujouer()
    {
	removeCommand( cmdquitter);
	removeCommand( cmdjouer);
	removeCommand( cmdrejouer);
	removeCommand( cmdrecrediter);
	addCommand( cmdmenu);
	doRefresh();
    }


    /**
     * Adds Replay on top of the current commands, once all five strips are unlocked.
     */
    public void menufin()
    {
	addCommand( cmdrejouer);
	doRefresh();
    }

    /**
     * Adds the refill command while the game waits on the refill prompt.
     */
    public void menufingold()
    {
	addCommand( cmdrecrediter);
	doRefresh();
    }

    /**
     * Has an effect only for the device code that sets refresh in init.
     */
    public void doRefresh()
    {
	if (refresh) {
	    // Reinitialisation pour certains telephones
	    parent.setDisplayable( null);
	    parent.setDisplayable( this);
	}		    
    }

    /**
     * Builds the path "/" + parent.code + "/" + source and turns any exception into a null result.
     */
    public Image loadImage( String source)
    {
	Image img = null;
	try{
	    img = Image.createImage( "/" + parent.code + "/" + source);
	}catch( Exception e){
	    img = null;
	}
	    
	return img;
    }

    /**
     * After resetting the hand, if a strip was unlocked since ancien was last set, shows it for 80
     * ticks from the top; tick or a softkey then acknowledges it by setting ancien.
     */
    public void initTableau()
    {
	initCoup();
	if (ancien != numstripmax ){
	    istrip = 80;
	    ytabgain = 0;
	    numstrip = numstripmax;
	}
    }

    /**
     * Clears the bet, payout, cards and result timer. Below 25 chips the cursor goes to the 5
     * button; below 5 chips, when the refill image exists, the refill prompt is shown.
     */
    public void initCoup()
    {
	mise = 0;
	gain = 0;
	nucomb = 0;
	bravotempo = 0;
	for (int c=1; c<=5; c++) tir[c] = 0;
	if (jetons<25)lastxg =  xdoigtMIN;
	xg = lastxg;
	yg = ydoigtMM;


	etape = "mise";
        if (jetons<5 && plugoldim != null){
           status = "plugold";
           menufingold();
        }
    }

    /**
     * Called from the title screen; ancien is synced first so initTableau shows no strip right
     * away.
     */
    public void start()
    {
	ancien = numstripmax;




	status = "running";
	initTableau();
	if (numstripmax == 5) menufin();

    }

    /**
     * Starts over with 0 points and 3000 chips, saved to records 2 and 1, and clears the cached
     * ending image.
     */
    public void nouveauJeu()
    {
	points =  0;
	parent.writeRecord(2, points+"");
	jetons =  3000;
	parent.writeRecord(1, jetons+"");
	numstripmax = calculNumStripMax(points);
	ancien = numstripmax;
	fin = null;
	menujouer();
	initTableau();
    }

    /**
     * The run loop sees the change at its next check and returns.
     */
    public void stop()
    {
	animationThread = null;
    }

    volatile Thread animationThread = null;
    Image fin = null;
    Image fond = null;
    Image perdu = null;
    Image gagne = null;
    Image plugoldim = null;
    Image presentation = null;
    Image doigtH, doigtB, miseMIN, miseMAX, changebout; 
    int xmise, ymise, xgain, ygain;
    int xdoigtC, ydoigtC, xcarte, ycarte, icarte;
    int decabravo, ybravo1, ybravo2;
    int mise = 0;
    int gain = 0;
    int ybouton;
    int xdoigtMIN, xdoigtMAX, xdoigtCHG, ydoigtMM, xCHG, xMIN, xMAX;
    int xjetons, yjetons, xpoints, ypoints;


    // Fonction principale
    public void run()
    {
	// The loop continues only while this thread is the one stored in animationThread.
	Thread thread = Thread.currentThread();
	try{	    
	    
	    while( thread==animationThread){
		
		long startTime = System.currentTimeMillis();
		tick();
		repaint();
		// Despite its name, this is the time spent in tick and repaint; if they take 30 ms, the
		// wait lasts the remaining 90 ms.
		long sleep = System.currentTimeMillis() - startTime;
		
		if(sleep < MILLIS_PER_TICK){
		    // wait must hold this object's monitor, the same one the synchronized paint uses.
		    synchronized(this){
			wait( MILLIS_PER_TICK - sleep);
		    }
		}else{
		    Thread.yield();
		}
	    }
	}catch(InterruptedException e){ setAlert("run", e+"", 0);}
    }

    int jetons = 0;
    int points = 0;

    
    /**
     * Each countdown above zero is lowered once per tick, and its image is dropped when it reaches
     * zero so memory is freed.
     */
    public void tick()
    {
	if (flagtick){

	    
	    
	    if (help>0){
	      help--;
	      if (help == 0) helpim = null;
	      System.gc();
	    }
	    if (regle>0){
	      regle--;
	      if (regle == 0) reglim = null;
	      System.gc();
	    }


	    // When the strip display ends on its own, the unlock is acknowledged and the Replay
	    // command is offered if all five strips are unlocked.
	    if (istrip>0){
	      istrip--;
	      if (istrip == 0) {
            imstrip = null;
	    System.gc();
            ancien = numstripmax;

            if (numstripmax == 5) menufin();
          }
	    }
	    if (tabgain>0){
	      tabgain--;
	      if (tabgain == 0) tabgainim = null;
	      System.gc();
	    }
	    // The result screen ends by dealing the next hand.
	    if (bravotempo>0) {
		bravotempo--;
		if (bravotempo == 0) initTableau();
	    }
	}
	
    }


    public synchronized void paint( Graphics g)
    {
	// inpaint blocks re-entry. Every exit below must copy the buffer when doublebuffer is set and
	// reset inpaint, or all later paints are skipped.
	if (flagaff && !inpaint){
	inpaint = true;
	
	Graphics ecran = g;
	// With doublebuffer set, everything is drawn into tampon and copied to the screen once at the
	// end.
	if (doublebuffer) g = ofs;
	g.setColor(0, 0, 0);
	g.fillRect(0, 0, largeur, hauteur);

	// Title screen: background, chip and point counters, the model name with '-' and '_' turned
	// into spaces, and optional help or rules overlays.
	if (status.equals("rien")){
	  if (presentation == null ) presentation = loadImage("presentation.png");
	  if (presentation != null ) g.drawImage( presentation, 0, 0, Graphics.TOP | Graphics.LEFT);
	  affCompteur( jetons, xmenujetons, ymenujetons, 5 , g);
	  affCompteur( points, xmenupoints, ymenupoints, 5 , g);

	  g.setFont(fc);
	  g.setColor( 255, 255, 255);
	  g.drawString( modele.replace('-', ' ').replace('_', ' '), largeur/2, ymodele, Graphics.TOP | Graphics.HCENTER);
	  
	  if (help > 0){
	    if (helpim == null ) helpim = loadImage("help.png");
	    g.drawImage( helpim, largeur/2, hauteur/2, Graphics.VCENTER | Graphics.HCENTER);
	  }
	  
	  if (regle > 0){
	    if (reglim == null ) reglim = loadImage("regle.png");
	    if (reglim != null ) g.drawImage( reglim, largeur/2, ytabgain, Graphics.TOP | Graphics.HCENTER);
	  }
	
	  
	  if (doublebuffer) ecran.drawImage( tampon, 0, 0, Graphics.TOP | Graphics.LEFT);
	inpaint = false;
	return;
	}
	
	
	
	// A strip covers the whole screen; the background is freed while it shows and reloaded below.
	if (istrip>0){
		fond = null;
		System.gc();
		if (imstrip == null) imstrip = loadImage(  parent.fille + numstrip + "." + suffixe );
		if (imstrip != null) g.drawImage( imstrip,largeur/2, ytabgain, Graphics.TOP | Graphics.HCENTER  );


		if (doublebuffer) ecran.drawImage( tampon, 0, 0, Graphics.TOP | Graphics.LEFT);
		inpaint = false;
		
		return;
	}
	
	// Once all five strips are unlocked and no strip or result is on screen, only the ending image
	// is drawn.
	if (numstripmax == 5 && istrip == 0 && bravotempo == 0) 
	    {
		fond = null;
		if (fin == null ) fin = loadImage("fin.png");
		g.drawImage( fin, largeur/2, hauteur/2, Graphics.VCENTER | Graphics.HCENTER);

		if (doublebuffer) ecran.drawImage( tampon, 0, 0, Graphics.TOP | Graphics.LEFT);
		inpaint = false;
		
		return;
	    }

	if (fond == null ) fond = loadImage("fond.png");
	g.drawImage( fond, 0, 0, Graphics.TOP | Graphics.LEFT);
	
	affCompteur( mise, xmise, ymise, 2 , g);
	if( xgain != 0) affCompteur( gain, xgain, ygain, 5 ,g);
	affCompteur( jetons, xjetons, yjetons, 5 ,g);
	affCompteur( points, xpoints, ypoints, 5 ,g);
	// Cards are placed left to right from xcarte, icarte apart.
	int cx = xcarte;
	for (int i = 1; i<=5; i++) {
	
	    if (tir[i] == 0) {
		g.drawImage( dos, cx, ycarte, Graphics.TOP | Graphics.LEFT);

	    } else if (tir[i] < 0) {
		dessineCarte( -tir[i], cx, ycarte + 2, g);
		g.drawImage( keep, cx+xdecakeep, ycarte+ydecakeep, Graphics.TOP | Graphics.LEFT);
	    } else {
		// During "change" the cards that were not held are shown face down, since they are about
		// to be replaced.
		if (etape.equals("change")) {
		    g.drawImage( dos, cx, ycarte, Graphics.TOP | Graphics.LEFT);
 		}else {
		    dessineCarte( tir[i], cx, ycarte, g);
		}
	    }
		cx+= icarte;
	}


	g.setColor( 0, 0, 0);
	// A black rectangle covers the bar from the top and shrinks as points grow: with hbaro 100,
	// SEUIL 200 and 300 points it is 100-100*300/1000 = 70 high, and it is clamped at zero from
	// 1000 points on.
	int barh = hbaro-hbaro*points/(5*SEUIL);
	if (barh < 0) barh = 0;
	g.fillRect( xbaro, ybaro, wbaro, barh); 

	if (etape.equals("mise")) {
	    g.drawImage( miseMIN, xMIN, ybouton, Graphics.TOP | Graphics.LEFT);
	    g.drawImage( miseMAX, xMAX, ybouton, Graphics.TOP | Graphics.LEFT);

	} 
	if (etape.equals("change") || etape.equals("choisi")) {
	    g.drawImage( changebout, xCHG, ybouton, Graphics.TOP | Graphics.LEFT);
	}

	

	
	if (etape.equals("bravo")) {
	    g.setFont(fc);
	    g.setColor( 255, 0, 0);
	    g.drawImage( bravo, largeur/2, ybravo1, Graphics.TOP | Graphics.HCENTER);
	    g.drawImage( bravo, largeur/2, ybravo2, Graphics.TOP | Graphics.HCENTER);
	    g.drawString( libcombs[nucomb], largeur/2, ybravo1+decabravo, Graphics.TOP | Graphics.HCENTER);
	    g.drawString( vousgagnez + " " + gain, largeur/2, ybravo2+decabravo, Graphics.TOP | Graphics.HCENTER);
	} else {
	    // The downward finger is used on the bet and change buttons, the upward one above the
	    // cards.
	    g.drawImage( ((etape.equals("mise") || etape.equals("change"))? doigtB:doigtH), xg, yg, Graphics.TOP | Graphics.LEFT);
	}


	// These match any status containing the word.
	if (status.indexOf("perdu")!= -1) {
	    if (perdu == null ) perdu = loadImage("perdu.png");
	    g.drawImage( perdu, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	if (status.indexOf("gagne")!= -1) {
	    if (gagne == null ) gagne = loadImage("gagne.png");
	    g.drawImage( gagne, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	if (help > 0){
	    if (helpim == null ) helpim = loadImage("help.png");
	    if (helpim != null ) g.drawImage( helpim, largeur/2, hauteur/2, Graphics.VCENTER | Graphics.HCENTER);
	}

   
	

	if (tabgain>0){
	  if (tabgainim == null ) tabgainim = loadImage("tabgain.png");
	  if (tabgainim != null ) g.drawImage( tabgainim, largeur/2, ytabgain, Graphics.TOP | Graphics.HCENTER);
	}
        if (status.equals("plugold")){
           g.drawImage( plugoldim, largeur/2, hauteur/2, Graphics.VCENTER | Graphics.HCENTER);
        }
	if (doublebuffer) ecran.drawImage( tampon, 0, 0, Graphics.TOP | Graphics.LEFT);
	inpaint = false;

	
	}
    }
	
    /**
     * num runs from 1 to 52: c is the suit (0 to 3) and z the rank (1 to 13); num 25 gives c = 1
     * and z = 12, drawn with the "Q" label or its parameter override. Ace shows as "1", and suits
     * 0 and 1 are written in red.
     */
    public void dessineCarte( int num, int x,int  y,Graphics go)
    {
	String ss = "";
	int c = (num-1)/13;
	int z = num-c*13;

        if (z<11) ss = z + "";
        else{
            if ( z == 11 ) {
                ss = parent.getSValue( parent.param, "J");
            } else if ( z == 12 ) {
                ss = parent.getSValue( parent.param, "Q");
            } else if ( z == 13 ) {
                ss = parent.getSValue( parent.param, "K");
            }
            if (ss.equals("")){
                if ( z == 11 ) {
                    ss = "J";
                } else if ( z == 12 ) {
                    ss = "Q";
                } else if ( z == 13 ) {
                    ss = "K";
                }
            }
        }


	go.drawImage( face, x, y, Graphics.TOP | Graphics.LEFT);
	go.drawImage( coul[c], x+2, y+2, Graphics.TOP | Graphics.LEFT);
	
	if (c<2) go.setColor( 255, 0, 0);
	else go.setColor( 0, 0, 0);
	
	go.setFont(fc);
	go.drawString( ss, x+2, y +ydecavaleur, Graphics.TOP | Graphics.LEFT);	

    }
    
    // Commandes clavier ///////////////////////////////////////////////////////////////////////////////
    public void keyPressed( int k)
    {        
      // Complementaire
      if ( k == -20) k = KEY_SOFTKEY3;
      // Message for a bet larger than the chips; the parameter can replace the default text.
      String insuf = parent.getSValue( parent.param, "insuf");
      if (insuf.equals("")) insuf = "Cr\u00e9dit jetons insuffisant";

         // On the refill prompt, the second softkey restores 3000 chips, saves them and resumes
         // play.
         if (k == KEY_SOFTKEY2 && status.equals("plugold")){
         
           jetons = 3000;
           parent.writeRecord(1, jetons+"");
           status = "running";
           menujouer();
           istrip=0;
            imstrip = null;
            ancien = numstripmax;
         return;
         }
      
      // From the title screen the second softkey starts play.
      if (k == KEY_SOFTKEY2 && status.equals("rien")){
          presentation = null;
  	  menujouer();
          start();
	  return;
      }
      // On the ending screen the second softkey starts a new game.
      if ( k == KEY_SOFTKEY2 && (numstripmax == 5 && bravotempo == 0 && istrip==0) )
	    {
		nouveauJeu();
		return;


	    }






      // This branch does not return, so the key is still checked by the tests below.
      if (k == KEY_SOFTKEY1)
        {
	    if ( status.equals("rien")) parent.exitRequested(); else {status = "rien"; menudebut();}
        }



      // Either softkey ends a strip display early and acknowledges the unlock, as tick would.
      if ((k == KEY_SOFTKEY2 || k == KEY_SOFTKEY3 ) && istrip>0){
	    istrip = 0;
            imstrip = null;
            ancien = numstripmax;
            if (numstripmax == 5) menufin();
	    return;
	}


	// Si on avuit dans la petine, et on on appuie sur une touche,
	// ca ne sert qu'a sacler l'affichage de la petine !
	// Evite de faire quelque chose de stupide !
	if (etape.equals("bravo"))
	    {
		initTableau();
                repaint();
		return;
	    }

	// k - KEY_NUM0 gives 1 to 5. Keys of strips not yet unlocked go on to their other uses (2 up,
	// 4 left, 5 fire).
	if (k >= Canvas.KEY_NUM1 && k <= Canvas.KEY_NUM5 && (k-Canvas.KEY_NUM0) <= numstripmax)
	    {
		help = 0;
                helpim = null;
    	        tabgain = 0;
    	        tabgainim = null;
		// The loaded image is kept only when the same strip is asked for again.
		istrip = 25;
		ytabgain = 0;
		if ((k-Canvas.KEY_NUM0) != numstrip ) imstrip = null;
		numstrip = k-Canvas.KEY_NUM0;
		return;
	    }

	// Scrolls whichever overlay is open, paytable first, then rules, then strip, and renews its
	// countdown so it stays up; a strip scrolls only when it is taller than the screen and is
	// clamped at its bottom edge.
	if (k == KEY_DOWN_ARROW || k == Canvas.KEY_NUM8)
	    {
		if ( (tabgain > 0  ) && (tabgainim != null) && (ytabgain > -(tabgainim.getHeight()-hauteur)) ) { ytabgain -= 4; tabgain = 25; repaint(); return;}
		if ( (regle > 0  ) && (reglim != null) && (ytabgain > -(reglim.getHeight()-hauteur)) ) { ytabgain -= 4; regle = 40; repaint(); return;}
		if ( (istrip > 0  ) && (imstrip != null) && (imstrip.getHeight() > hauteur) && (ytabgain > -(imstrip.getHeight()-hauteur)) ) {
		    ytabgain -= 4;
		    if (ytabgain < -(imstrip.getHeight()-hauteur)) ytabgain = -(imstrip.getHeight()-hauteur);
		    istrip = 25;
		    repaint();
		    return;
		}
	    }

	// Scrolls back toward the top, stopping at offset 0; keys not used for scrolling go on to the
	// game controls below.
	if (k == KEY_UP_ARROW || k == Canvas.KEY_NUM2)
	    {
		if ( (tabgain > 0  ) && (ytabgain < 0) ) { ytabgain += 4; tabgain = 25; repaint(); return;}
		if ( (regle > 0  ) && (ytabgain < 0) ) { ytabgain += 4; regle = 40; repaint(); return;}
		if ( (istrip > 0  ) && (imstrip != null) && (imstrip.getHeight() > hauteur) && (ytabgain < 0) ) {
		    ytabgain += 4;
		    if (ytabgain > 0 ) ytabgain = 0;
		    istrip = 25;
		    repaint();
		    return;
		}
	    }


	// On the title screen only help (#) and rules (*) respond, and the key ends here.
	if (status.equals("rien")){
	  if (k == Canvas.KEY_POUND){
	    // Pressing again while help is shown cuts it to 2 ticks, which closes it almost at once.
	    if (help > 0 ) help = 2; else help = 50;
	  }

	  if (k == Canvas.KEY_STAR){
	    if (regle > 0 ) regle = 2; else {ytabgain = 0; regle = 50;}
	  }
	  return;
	}

	if (k == Canvas.KEY_POUND){
	  if (help > 0 ) help = 2; else help = 50;
	}
	
	// The scroll offset is reset only when the paytable opens, not when it closes.
	if (k == Canvas.KEY_NUM0){
	  if (tabgain == 0) ytabgain = 0;
	  if (tabgain > 0 ) tabgain = 2; else tabgain = 50;
	}



	
	
	// Left moves the bet cursor from 25 to 5, or moves the card cursor one card left.
	if ( k == KEY_LEFT_ARROW  || k == Canvas.KEY_NUM4 ) 
	    {
		if (etape.equals("mise") && xg == xdoigtMAX) xg =  xdoigtMIN;
				
		
		if ( etape.equals("choisi") && cartechoisie >  1 ) {
		    xg -= icarte;
		    cartechoisie--;
		}
	    }
	// Moving to the 25 button needs at least 25 chips, or an alert is shown.
	if ( k == KEY_RIGHT_ARROW  || k == Canvas.KEY_NUM6 ) 
	    {
		if (etape.equals("mise") && xg == xdoigtMIN) {
		    if (jetons < 25) setAlert( " ", insuf, 0); else xg =  xdoigtMAX;
		}
		if ( etape.equals("choisi") && cartechoisie < 5 ) {
		    xg += icarte;
		    cartechoisie++;
		}
	    }


	// Down from the cards moves the cursor to the change button.
	if ((k == KEY_DOWN_ARROW || k == Canvas.KEY_NUM8) && etape.equals("choisi") == true)    
	  {	
		xg = xdoigtCHG;
		yg = ydoigtMM;

		etape = "change";

		repaint();
		return;
	    }

	// Up from the change button returns the cursor to the middle card.
	if ((k == KEY_UP_ARROW || k == Canvas.KEY_NUM2) && etape.equals("change") == true)    
	    {	
		xg = xdoigtC+icarte*2;
		yg = ydoigtC;
		cartechoisie = 3;			
		etape = "choisi";

		repaint();
		return;
		
	    }	



	// Confirms the bet chosen by the cursor position, takes it from the chips, saves them and
	// deals five cards, then puts the cursor on the middle card.
	if ( (k == KEY_SOFTKEY3 || k == KEY_SOFTKEY2  || k == KEY_UP_ARROW || k== Canvas.KEY_NUM5) && etape.equals("mise") == true )
	    { 
		
		mise = (xg==xdoigtMIN?5:25);
		if ( jetons < mise) { setAlert( " ", insuf, 0); return;}
		jetons -= mise;
		if (jetons < 0 ) jetons = 0;
		parent.writeRecord(1, jetons+"");			
		lastxg = xg;
		tirage();
		xg = xdoigtC+icarte*2;
		yg = ydoigtC;
		cartechoisie = 3;			
		etape = "choisi";
		
		repaint();
		return;
	    }
	// Negating the entry toggles the hold mark on the card under the cursor.
	if ((k == KEY_SOFTKEY3 || k == KEY_SOFTKEY2  || k == Canvas.KEY_NUM5 || k== KEY_UP_ARROW ) && etape.equals("choisi") == true ) 
	    {	
		tir[cartechoisie] = -tir[cartechoisie];
	    }
	// Draw: unheld cards are replaced, held ones are made positive again, then the hand is scored
	// and the result shown for 80 ticks.
	if ((k == KEY_SOFTKEY3 || k == KEY_SOFTKEY2  || k == Canvas.KEY_NUM5 ) && etape.equals("change") == true )    
	    {	
	    
		for( int i=1; i<=5; i++)
		    {
			if ( tir[i] > 0 )
			    tir[i] = tirageOne();
			else{
			    tir[i] = -tir[i];
			}
		    }

		
		combien();
		etape = "bravo";
		bravotempo = 80;

		repaint();
		return;
	    }	
	repaint();
    }


    public void showNotify() {}




    // Routines "utiles" ///////////////////////////////////////////////////////////////////////////////
    
    public int calculNumStripMax(int p){

	// For example, 450 points give 2 strips; 1000 points or more give the cap of 5.
	int temp = p/SEUIL;
	if (temp > 5) temp = 5;
	return temp;
	
    }

    /**
     * Returns a value from 0 to max-1; max must be positive.
     */
    public int rand(int max)
    {				
	int temp = random.nextInt();
	// Efface le bit de signe pour obtenir une valeur positive
	temp = (temp << 1) >>> 1;
	return( temp % max);
    }
    
    Font fc = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
 
    /**
     * Pads n with five zeros and draws its last d digits right to left, starting at x; n = 42 with
     * d = 5 draws 2, 4, 0, 0, 0, each step moving left by decacompteur, and digits beyond d are
     * not shown.
     */
    public void affCompteur(int n, int x, int y, int d, Graphics g )
    {
	String aff = "00000" + n;
	int longueur = aff.length();
	for (int i=longueur-1; i>=longueur-d; i--)
	    {
		int c =	Integer.parseInt( aff.substring(i,i+1));
		g.drawImage( digit[c], x,y , Graphics.TOP | Graphics.LEFT);
		x -= decacompteur;			
	    }		
    }

    
    /**
     * Finds a line of the form key:value that comes after a newline and returns the text up to the
     * next newline, or "" when the key is absent.
     */
    public String getValue( String source, String param)
    {
	int idx = 0;
	idx = source.indexOf("\n"+ param + ":");
	if (idx != -1) {
	    idx = source.indexOf( ":", idx)+1;
	    return source.substring( idx, source.indexOf( "\n", idx));
	}
	return "";
    }
    
    /**
     * Returns 0 when the key is absent; a non-numeric value makes parseInt throw.
     */
    public int getValueN( String source, String param )
    {
	String temp = getValue (source, param);
	if (!temp.equals("")) {
	    return Integer.parseInt(temp);
	}
	return 0;
    }
			
    /**
     * Sleeps for the given time and ignores any interruption.
     */
    public void persoSleep(int delayms)
    {
	try	{
	    Thread.sleep(delayms);
	}catch( Exception E){}
	 
    }


    /**
     * Style 0 gives an error alert and any other value an info alert; the alert replaces the
     * current displayable.
     */
    public void setAlert( String alertTitle, String alertText, int style)
    {
    	Alert alert = new Alert( alertTitle);
    	alert.setType( style == 0 ? AlertType.ERROR:AlertType.INFO);
    	alert.setString( alertText);
    	parent.setDisplayable( alert);
    }


    // Partie POKER ////////////////////////////////////////////////////////////////////////////////////	
    
    public void tirage()
    {
	// Clearing tira starts a new hand, so all 52 cards can be dealt again.
	tira = "";
	for (int i = 1; i<=5; i++) tir[i] = tirageOne();
    }
    
    
    /**
     * tira lists dealt cards as ",n,", with delimiters on both sides so that card 1 does not match
     * card 11; drawing repeats until an unused card comes up, and a hand uses at most ten cards.
     */
    public int tirageOne()
    {
	for(;;)
	    {
		int temp = rand(52)+1;
		if (tira.indexOf("," + temp + ",") == -1)
		    {
			tira += "," + temp + ",";
			return temp;
		    }
	    }	
    }
    
    /**
     * Rank from 1 to 13 of a card number from 1 to 52; card 27 gives 1.
     */
    public int valeur( int c ) 
    {
	return c - ((c-1)/13)*13; 
    }
    
    /**
     * Suit from 0 to 3; cards 1 to 13 give 0.
     */
    public int couleur( int c ) {
	return  ((c-1)/13); 
    }


    public void combien()
    {
	// While flagaff is false, paint draws nothing, so a half-scored hand is never shown.
	flagaff = false;
	int nbrehautes;
	int nbrecouleur;
	int nbrevaleur;
	int valmax = 0; // valeur maximale
	int valmin = 0;   // valeur minimale
	int valpaire = 0;   // valeur de la derniere paire trouvee
	nucomb = 0;
	nbrecouleur = 0;
	nbrevaleur = 0;

	nbrehautes = 0;
	// The fifth card seeds valmax and valmin because the loop below only takes cards 1 to 4 as the
	// first card of each pair.
	valmax = valeur(tir[5]);
	valmin = valmax;
	// nbrehautes counts cards ranked 10, J, Q, K or ace.
	if (valmax == 10 || valmax == 11 || valmax == 12 || valmax == 13 || valmax == 1) nbrehautes = 1;
	for (int i =1;i<=4;i++)
	    {
		int valcarte = valeur(tir[i]);
		for (int ii=i+1;ii<=5;ii++) {
		    if (valcarte == valeur(tir[ii])) {
			nbrevaleur++;
			valpaire = valcarte;
		    }
		    // nbrecouleur counts same-suit pairs, so it reaches 10 only when all five cards share
		    // a suit.
		    if ( couleur(tir[i]) == couleur(tir[ii])) nbrecouleur++;
		}
		if (valcarte == 10 || valcarte == 11 || valcarte == 12 || valcarte == 13 || valcarte == 1) nbrehautes++;
		if (valcarte > valmax) valmax = valcarte;
		if ((valcarte < valmin && valcarte > 0) || valmin == 0) {
		    valmin = valcarte;
		}
	    }
	// nbrevaleur counts the card pairs, out of ten, that share a value: one pair gives 1, two pairs
	// 2, three of a kind 3, full house 3+1 = 4, four of a kind 6.
	switch (nbrevaleur) { 
	case 0 :  
	    {
		// With no pairs, a spread of 4 is a straight, such as 5 to 9; five high cards with no pair
		// can only be 10 to ace, which counts as a straight although the ace's rank of 1 makes the
		// spread 12.
		if (valmax - valmin == 4  || nbrehautes==5 ) {
		    nucomb = 4; //suite ?
		}
		break;
	    }

	case 1:
	    {
		// A single pair pays only for jacks, queens, kings or aces.
		if (valpaire  < 11 && valpaire != 1) { nucomb = 0; break; } //une paire j q k  ?


		nucomb = 1; //une paire  ?


		break;
	    }

	case 2:{nucomb = 2;break;} //double paire


	case 3:{nucomb = 3; break;}// brelan
	case 4:{nucomb = 6;break;} //full

	case 6:{nucomb = 7;break;} //carre 

	case 10:{nucomb = 7;break;} //carre 


	}
	// 10 paires de meme couleur : les cinq cartes sont de la meme couleur
	if (nbrecouleur == 10)
	    {
		// A flush that is also a straight scores 9 when it holds a king and an ace, and 8
		// otherwise; any other flush scores 5.
		if (nucomb == 4) {
		    if (valmax==13 && valmin == 1) 
			nucomb=9; else nucomb=8;
		}else {
		    nucomb=5;
		}
	    }

	// The payout depends on the bet; for example, a full house (6) with 25 bet pays 70. It is
	// added to both chips and points, and the new strip count is picked up by initTableau when the
	// next hand starts.
	gain = (mise==5?gains5:gains25)[nucomb];
	jetons += gain;
        parent.writeRecord(1, jetons+"");		
	points += gain;
        parent.writeRecord(2, points+"");
	numstripmax = calculNumStripMax(points);
	flagaff = true;
    }
}
