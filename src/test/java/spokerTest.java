/*
 * Runs the spoker MIDlet in a headless MicroEmulator and checks its game through the canvas's
 * fields, key handlers and commands, and through its record store. Before each test, start()
 * launches a new MIDlet and waits until its canvas is the current screen. Tests that need exact
 * counts stop the canvas's animation thread and call tick() by hand. Helpers send keys and
 * commands straight to the canvas, set up a chosen hand, paint the canvas into an off-screen
 * image, and read the soft-key labels. Record 1 mirrors jetons and record 2 mirrors points, so
 * most tests check both the field and the stored string.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class spokerTest
{
  /**
   * Set by start() for each test to the MIDlet that the emulator has just launched.
   */
  spoker       midlet;
  spokerCanvas canvas;
  Thread       clock; // the canvas's animation thread

  //--------------------------------------------------------------------------
  // The phone: MicroEmulator starts the MIDlet with a fresh record store and the suite attribute
  // demopoints: 150. It destroys the previous test's MIDlet when it starts the next one.

  @Before
  public void start() throws Exception
  {
    final String jad = getClass().getResource("/spoker.jad").getPath();
    // The previous test's MIDlet can still be current for a moment, so the poll below skips it.
    Object before = MIDletBridge.getCurrentMIDlet();
    // Headless.main runs on its own thread so that this method can keep polling while the emulator
    // starts.
    new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "spoker", "--propertiesjad", jad})).start();
    // The loop polls at most 200 times at 50 ms, about 10 seconds, until the new MIDlet's canvas
    // is shown; if that never happens, midlet stays null and the next line throws.
    for (int i = 0; i < 200 && (midlet == null || midlet.display == null || midlet.display.getCurrent() != midlet.canvas); i++)
    {
      Thread.sleep(50);
      Object m = MIDletBridge.getCurrentMIDlet();
      if ((m != before) && (m instanceof spoker)) midlet = (spoker) m;
    }
    canvas = midlet.canvas;
    // Kept so that stopClock() and the quit test can join the animation thread.
    clock = canvas.animationThread;
  }

  //--------------------------------------------------------------------------

  void key(int k) { canvas.keyPressed(k); }

  /**
   * Passes the canvas as the source displayable, as the phone does.
   */
  void command(Command c) { midlet.commandAction(c, canvas); }

  /**
   * Runs the ticks on the test thread; with the clock stopped, only these calls move the animation
   * counters.
   */
  void ticks(int n) { for (int i = 0; i < n; i++) canvas.tick(); }

  void stopClock() throws InterruptedException
  {
    // stop() comes before the wake-up so that the thread, woken from any wait on the canvas's
    // monitor, sees it has been stopped and ends; join() then waits for it.
    canvas.stop();
    synchronized (canvas) { canvas.notifyAll(); }
    clock.join();
  }

  // Deals at the table, holds these cards in place of the dealt ones and draws.
  // A card is value + 13 * suit: value 1 (ace) to 13 (king), suit 0 to 3.
  void hand(int... cards)
  {
    // The first soft key deals at the current stake.
    key(canvas.KEY_SOFTKEY3);
    // A negative entry marks a held card in slots 1 to 5, as the UP_ARROW check in the hand test
    // shows; for example 31 = 5 + 13 * 2 is the five of suit 2.
    for (int i = 1; i <= 5; i++) canvas.tir[i] = -cards[i - 1];
    key(canvas.KEY_DOWN_ARROW);
    // The second soft key draws, and every card stays because all five are held.
    key(canvas.KEY_SOFTKEY3);
  }

  // The canvas as the player sees it.
  int[] screen()
  {
    // paint() draws into a mutable image of the canvas's size, which also exercises the painting
    // code.
    Image im = Image.createImage(canvas.largeur, canvas.hauteur);
    canvas.paint(im.getGraphics());
    int[] rgb = new int[canvas.largeur * canvas.hauteur];
    // The pixels come out row by row with scanlength largeur, so pixel (x, y) is at y * largeur +
    // x.
    im.getRGB(rgb, 0, canvas.largeur, 0, 0, canvas.largeur, canvas.hauteur);
    return rgb;
  }

  // Whether red text shows on the result band drawn at row y.
  boolean redText(int[] screen, int y)
  {
    // Scans every column of rows y to y + bravo height − 1; a pixel counts as red when red > 200
    // and green < 100, and blue is ignored, so 0xFFFF0000 matches.
    for (int i = y * canvas.largeur; i < (y + canvas.bravo.getHeight()) * canvas.largeur; i++)
      if (((screen[i] >> 16 & 255) > 200) && ((screen[i] >> 8 & 255) < 100)) return true;
    return false;
  }

  // The labels of the commands on the soft keys.
  String labels() throws Exception
  {
    // getCommands is declared on Displayable and reached by reflection with setAccessible.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    // The TreeSet sorts the labels and drops duplicates, so the string does not depend on the
    // order the commands were added.
    TreeSet<String> labels = new TreeSet<String>();
    for (Object c : (Vector<?>) m.invoke(canvas)) labels.add(((Command) c).getLabel());
    return labels.toString();
  }

  //--------------------------------------------------------------------------
  // One test a job.

  @Test
  public void startShowsTheTitleWithTheFirstRunChipsAndDemoPoints() throws Exception
  {
    assertSame(canvas, midlet.display.getCurrent());
    assertNull(midlet.splash);
    assertEquals("rien", canvas.status);
    // On a first run, the 3000 chips and the suite's 150 points are written to records 1 and 2.
    assertEquals(3000, canvas.jetons);
    assertEquals(150, canvas.points);
    assertEquals("3000", midlet.readRecord(1));
    assertEquals("150", midlet.readRecord(2));
    assertEquals("MODELE", canvas.modele);
    assertEquals("[Jouer, Quitter]", labels());
    screen();
  }

  @Test
  public void titleHelpAndRulesOpenScrollAndCloseByThemselves() throws Exception
  {
    stopClock();
    key(Canvas.KEY_POUND);
    screen();
    // The first # sets help to 50; after the second #, two ticks bring it back to 0.
    assertEquals(50, canvas.help);
    key(Canvas.KEY_POUND);
    ticks(2);
    assertEquals(0, canvas.help);

    key(Canvas.KEY_STAR);
    screen();
    key(Canvas.KEY_NUM8);
    // Each 8 moves ytabgain by −4, and one 2 brings it back to 0.
    assertEquals(-4, canvas.ytabgain);
    key(Canvas.KEY_NUM2);
    assertEquals(0, canvas.ytabgain);
    // The rules close by themselves: 39 ticks leave regle above 0 and the 40th brings it to 0.
    ticks(39);
    assertTrue(canvas.regle > 0);
    synchronized (canvas) // no paint from here on: the rules' image, once dropped, stays unloaded
    {
      ticks(1);
      assertEquals(0, canvas.regle);
      key(Canvas.KEY_STAR);
      key(Canvas.KEY_NUM8);
    }
    // Reopened with no paint in between, the rules do not scroll.
    assertEquals(0, canvas.ytabgain);
  }

  @Test
  public void aHandIsBetDealtHeldDrawnScoredAndPaid() throws Exception
  {
    stopClock();
    command(canvas.cmdjouer);
    assertEquals("mise", canvas.etape);
    // The finger starts on the high stake; 4 moves it to the low one and 6 moves it back.
    assertEquals(canvas.xdoigtMAX, canvas.xg);
    key(Canvas.KEY_NUM4);
    assertEquals(canvas.xdoigtMIN, canvas.xg);
    key(Canvas.KEY_NUM6);
    key(Canvas.KEY_NUM5);
    assertEquals("choisi", canvas.etape);
    // NUM5 confirms the bet, and 3000 − 25 = 2975 is stored at once.
    assertEquals("2975", midlet.readRecord(1));

    // Cloned because the deal and the draw change tir in place.
    int[] dealt = canvas.tir.clone();
    key(canvas.KEY_RIGHT_ARROW);
    key(canvas.KEY_UP_ARROW);
    // After one RIGHT_ARROW the cursor is on slot 4, and UP_ARROW holds that card by negating it.
    assertEquals(-dealt[4], canvas.tir[4]);
    key(canvas.KEY_DOWN_ARROW);
    key(Canvas.KEY_NUM5);
    // NUM5 draws; the held card comes back positive and unchanged.
    assertEquals(dealt[4], canvas.tir[4]);
    // Each replaced slot must hold a card that is not among the five dealt.
    for (int i = 1; i <= 5; i++)
      for (int d = 1; (i != 4) && (d <= 5); d++) assertNotEquals(dealt[d], canvas.tir[i]);

    assertEquals("bravo", canvas.etape);
    // The gain goes to both chips and points, and both records are rewritten.
    assertEquals(2975 + canvas.gain, canvas.jetons);
    assertEquals(150 + canvas.gain, canvas.points);
    assertEquals("" + canvas.jetons, midlet.readRecord(1));
    assertEquals("" + canvas.points, midlet.readRecord(2));
    int[] screen = screen();
    assertTrue(redText(screen, canvas.ybravo1));
    assertTrue(redText(screen, canvas.ybravo2));
    // The result shows for 80 ticks: after 79 it is still there, and the 80th returns to the
    // betting stage.
    ticks(79);
    assertEquals("bravo", canvas.etape);
    ticks(1);
    assertEquals("mise", canvas.etape);
  }

  @Test
  public void payTableOpensScrollsAndCloses() throws Exception
  {
    stopClock();
    command(canvas.cmdjouer);
    key(Canvas.KEY_NUM0);
    screen();
    key(Canvas.KEY_NUM8);
    assertEquals(-4, canvas.ytabgain);
    assertEquals(25, canvas.tabgain);
    synchronized (canvas) // no paint from here on: the table's image, once dropped, stays unloaded
    {
      key(Canvas.KEY_NUM0);
      ticks(2);
      // After the closing 0, two ticks bring tabgain to 0.
      assertEquals(0, canvas.tabgain);
      key(Canvas.KEY_NUM0);
      key(Canvas.KEY_NUM8);
    }
    assertEquals(0, canvas.ytabgain);
  }

  @Test
  public void aNewStripShowsByItselfScrollsClosesAndComesBackOnItsKey() throws Exception
  {
    stopClock();
    // Worked: 190 + 12 = 202 points, which unlocks strip 1.
    canvas.points = 190;
    command(canvas.cmdjouer);
    hand(1, 14, 3, 17, 31); // pair of aces on 25: 12 points
    assertEquals(1, canvas.numstripmax);
    // Once the 80 ticks of the result have passed, strip 1 opens by itself.
    ticks(80);
    assertEquals(80, canvas.istrip);
    assertEquals(1, canvas.numstrip);
    screen();
    key(canvas.KEY_DOWN_ARROW);
    assertEquals(-4, canvas.ytabgain);
    key(canvas.KEY_UP_ARROW);
    assertEquals(0, canvas.ytabgain);
    synchronized (canvas) // no paint from here on: the strip's image, once dropped, stays unloaded
    {
      key(canvas.KEY_SOFTKEY3);
      assertEquals(0, canvas.istrip);
      key(Canvas.KEY_NUM1);
      key(canvas.KEY_DOWN_ARROW);
    }
    // Key 1 reopens strip 1 with istrip at 25, and the scroll starts again from 0.
    assertEquals(25, canvas.istrip);
    assertEquals(0, canvas.ytabgain);
  }

  @Test
  public void theFifthStripEndsTheGameAndRejouerStartsANewOne() throws Exception
  {
    stopClock();
    // Worked: 995 + 12 = 1007 points, and 1007 / 200 = 5 reaches the last strip.
    canvas.points = 995;
    command(canvas.cmdjouer);
    hand(1, 14, 3, 17, 31);
    ticks(160); // the result, then the fifth strip
    assertEquals("[Menu, Rejouer]", labels());
    screen();
    assertNotNull(canvas.fin);

    command(canvas.cmdrejouer);
    // Rejouer resets the points to 0 and the chips to 3000, and writes both.
    assertEquals(0, canvas.points);
    assertEquals(3000, canvas.jetons);
    assertEquals("0", midlet.readRecord(2));
    assertEquals("3000", midlet.readRecord(1));
    assertEquals("mise", canvas.etape);
    assertEquals("[Menu]", labels());
  }

  @Test
  public void belowFiveChipsRecrediterRestoresThem() throws Exception
  {
    canvas.jetons = 9;
    command(canvas.cmdjouer);
    // Worked: 9 − 5 = 4 chips after the stake of 5, and this hand pays nothing.
    hand(2, 15, 3, 17, 31); // pair of twos on 5: nothing
    key(canvas.KEY_SOFTKEY3);
    // With fewer than five chips left, the next soft key sets this status instead of dealing.
    assertEquals("plugold", canvas.status);
    assertEquals("[Menu, Recrediter]", labels());
    screen();

    command(canvas.cmdrecrediter);
    assertEquals(3000, canvas.jetons);
    assertEquals("3000", midlet.readRecord(1));
    assertEquals("running", canvas.status);
    assertEquals("[Menu]", labels());
  }

  @Test
  public void menuGoesBackToTheTitleAndQuitterEndsTheMidlet() throws Exception
  {
    command(canvas.cmdjouer);
    command(canvas.cmdmenu);
    assertEquals("rien", canvas.status);
    assertEquals("[Jouer, Quitter]", labels());

    command(canvas.cmdquitter);
    // Quitter stops the animation thread within 2 seconds, replaces the MIDlet and closes its
    // record store.
    clock.join(2000);
    assertFalse(clock.isAlive());
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    try { midlet.db.getNumRecords(); fail(); } catch (RecordStoreNotOpenException e) {}
  }

  @Test
  public void chipsAndPointsComeBackFromTheRecordStore() throws Exception
  {
    command(canvas.cmdjouer);
    hand(1, 14, 3, 17, 31);
    // The fields are zeroed so that only initRMS() can restore them from the records.
    canvas.jetons = canvas.points = 0;
    midlet.initRMS();
    // Worked: 3000 − 25 + 12 = 2987 chips and 150 + 12 = 162 points.
    assertEquals(3000 - 25 + 12, canvas.jetons);
    assertEquals(150 + 12, canvas.points);
  }

  @Test
  public void settingsReplaceLabelsAndPhoneCodesChangeTheScreenAndKeys() throws Exception
  {
    String shipped = midlet.param;
    midlet.param = shipped + "lib0: Perdu\njouer: Play\ncode: F500i\n";
    // init() reads param again, so the lines appended here take effect.
    canvas.init();
    assertEquals("Perdu", canvas.libcombs[0]);
    assertEquals("Play", canvas.cmdjouer.getLabel());
    assertFalse(canvas.doublebuffer);
    screen();

    midlet.param = shipped + "code: GX15\n";
    canvas.init();
    assertEquals(-20, canvas.KEY_SOFTKEY3);

    midlet.param = shipped + "code: Z1010\n";
    canvas.init();
    assertTrue(canvas.refresh);
    command(canvas.cmdjouer);
    assertSame(canvas, midlet.display.getCurrent());
  }

  @Test
  public void resumeAfterAPauseKeepsTheScreenAndTheHand() throws Exception
  {
    command(canvas.cmdjouer);
    key(canvas.KEY_SOFTKEY3);
    int[] dealt = canvas.tir.clone();
    Command jouer = canvas.cmdjouer;

    MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
    // After a pause and a resume, the same canvas, commands and hand must still be there.
    phone.pauseApp();
    phone.startApp();
    assertSame(canvas, midlet.display.getCurrent());
    assertSame(jouer, canvas.cmdjouer);
    assertArrayEquals(dealt, canvas.tir);
    assertEquals("choisi", canvas.etape);
  }

  //--------------------------------------------------------------------------
  // The rules the jobs rest on.

  @Test
  public void handsRankAndPayFromTheTableForTheStake()
  {
    int[][] hands = {
      {10, 23, 2, 16, 30},  // pair of tens
      {11, 24, 2, 16, 30},  // pair of jacks
      {1, 14, 2, 16, 30},   // pair of aces
      {11, 24, 2, 15, 30},  // two pairs
      {11, 24, 37, 15, 30}, // three of a kind
      {1, 15, 29, 43, 5},   // straight, ace low
      {10, 24, 38, 52, 1},  // straight, ace high
      {2, 4, 6, 8, 12},     // flush
      {11, 24, 37, 2, 15},  // full house
      {11, 24, 37, 50, 2},  // four of a kind
      {2, 3, 4, 5, 6},      // straight flush
      {10, 11, 12, 13, 1}}; // royal flush
    // A pair below jacks ranks 0 and pays nothing; both straights share rank 4.
    int[] ranks = {0, 1, 1, 2, 3, 4, 4, 5, 6, 7, 8, 9};
    int[] pays = {0, 12, 12, 25, 30, 38, 38, 50, 70, 200, 500, 900};

    for (int h = 0; h < hands.length; h++)
    {
      canvas.mise = 25;
      System.arraycopy(hands[h], 0, canvas.tir, 1, 5);
      int chips = canvas.jetons, points = canvas.points;
      canvas.combien();
      assertEquals("hand " + h, ranks[h], canvas.nucomb);
      // combien() adds the pay to the chips and the points alike.
      assertEquals("hand " + h, pays[h], canvas.jetons - chips);
      assertEquals("hand " + h, pays[h], canvas.points - points);
    }
    assertEquals("" + canvas.jetons, midlet.readRecord(1));
    assertEquals("" + canvas.points, midlet.readRecord(2));

    // tir still holds the royal flush, which pays 200 on a stake of 5 against 900 on 25.
    canvas.mise = 5;
    canvas.combien();
    assertEquals(200, canvas.gain);
  }

  @Test
  public void settingsFileValuesKeysEndMarkerAndMissingFile()
  {
    // The value is the text after "key:", trimmed and cut at ';'; a key must match whole, so "x"
    // does not find "max"; a last line without a newline still counts.
    assertEquals("12", midlet.getSValue("first line\nspeed: 12 ; fast\n", "speed"));
    assertEquals("", midlet.getSValue("first line\nmax: 3\n", "x"));
    assertEquals("3", midlet.getSValue("first line\nmax: 3", "max"));
    // A missing number reads as 0.
    assertEquals(0, midlet.getNValue(midlet.param, "absent"));
    assertEquals(-1, midlet.param.indexOf('$'));
    // A missing file read with false yields text in which any key reads as "".
    assertEquals("", midlet.getSValue(midlet.readText("default/absent.txt", false), "modele"));
  }

  @Test
  public void belowTwentyFiveChipsOnlyTheFiveStakeIsTaken() throws Exception
  {
    canvas.jetons = 20;
    command(canvas.cmdjouer);
    // With fewer than 25 chips the finger starts on the low stake, and RIGHT_ARROW cannot move it.
    assertEquals(canvas.xdoigtMIN, canvas.xg);
    key(canvas.KEY_RIGHT_ARROW);
    assertEquals(canvas.xdoigtMIN, canvas.xg);
    // Waits up to about 2 seconds for the alert to become the current screen.
    for (int i = 0; (i < 40) && !(midlet.display.getCurrent() instanceof Alert); i++) Thread.sleep(50);
    assertEquals("Cr\u00e9dit jetons insuffisant", ((Alert) midlet.display.getCurrent()).getString());
    key(canvas.KEY_SOFTKEY3);
    // Worked: 20 − 5 = 15, so only the stake of 5 is taken.
    assertEquals(15, canvas.jetons);
  }

  @Test
  public void stripsUnlockEveryTwoHundredPointsUpToFiveAndLockedKeysAreIgnored()
  {
    // The count is points / 200 capped at 5: 399 gives 1, 400 gives 2, and 5000 gives 5.
    assertEquals(1, canvas.calculNumStripMax(399));
    assertEquals(2, canvas.calculNumStripMax(400));
    assertEquals(5, canvas.calculNumStripMax(5000));

    canvas.numstripmax = 2;
    command(canvas.cmdjouer);
    // Strip 3 is above numstripmax, so its key leaves istrip at 0.
    key(Canvas.KEY_NUM3);
    assertEquals(0, canvas.istrip);
    key(Canvas.KEY_NUM2);
    assertEquals(2, canvas.numstrip);
    assertEquals(25, canvas.istrip);
  }

  @Test
  public void anUnreadableRecordReadsAsZero()
  {
    midlet.writeRecord(1, "abc");
    midlet.writeRecord(2, "");
    midlet.initRMS();
    // Both "abc" and "" read as 0.
    assertEquals(0, canvas.jetons);
    assertEquals(0, canvas.points);
  }
}
