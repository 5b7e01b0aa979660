/*
 * Tests the FoxDance2 sketch by starting it once through main(), finding it among the open frames
 * and stopping its draw loop, then driving Fox objects by hand. Each test sets Processing's key,
 * keyCode or mouse fields, calls keyPressed(), keyReleased() or update(), and redraws a single
 * frame only when draw() itself must act. All tests share the static sketch and the made_foxes
 * list, and foxes made in a test are closed after it. The timing helpers sleep past the alarm
 * lengths, so each new key or click comes after the previous one's wait.
 */
import static org.junit.Assert.*;

import ddf.minim.ugens.Oscil;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
Starts the sketch as main() does (it needs a display and a sound line: .ci/run gives both),
then drives foxes as draw() does: Processing's key and mouse fields set, update() called.
*/
public class FoxDance2Test {

  /**
   * The one running sketch, shared by every test and set only in start().
   */
  static FoxDance2 sketch;
  /**
   * Foxes built by tests; closeFoxes() closes and clears them after each test, so no test sees
   * another's foxes.
   */
  static ArrayList<FoxDance2.Fox> made_foxes=new ArrayList<FoxDance2.Fox>();

  @BeforeClass
  public static void start() throws InterruptedException {
    FoxDance2.main(new String[0]);
    // main() hands back no sketch, so every open Frame's content pane is scanned for it; the cast
    // assumes each frame is a JFrame.
    for (Frame frame : Frame.getFrames()) {
      for (Component component : ((JFrame) frame).getContentPane().getComponents()) {
        if (component instanceof FoxDance2) sketch=(FoxDance2) component;
      }//for
    }//for
    // Waiting until more than three frames have run means setup() has finished and the sketch's
    // foxes exist before any test reads them.
    waitFor(() -> sketch.frameCount>3);
    sketch.noLoop();//from here on each frame is the test's
    Thread.sleep(100);
  }//start()

  @AfterClass
  public static void close() {
    sketch.stop();
    sketch.dispose();
    sketch.frame.dispose();
  }//close()

  @After
  public void closeFoxes() {
    for (FoxDance2.Fox fox : made_foxes) fox.closeAll();
    made_foxes.clear();
  }//closeFoxes()

  //a fox made the way setup() makes one
  static FoxDance2.Fox fox(int column, int row, char toggle_key) {
    // The same orange color is used for every fox a test makes.
    FoxDance2.Fox fox=sketch.new Fox(column, row, toggle_key, sketch.color(247, 119, 45));
    made_foxes.add(fox);
    return fox;
  }//fox()

  /**
   * The order copies Processing: the fields are set first, then keyPressed() runs and can read
   * them; key is a char, so CODED is cast down.
   */
  static void press(int key, int key_code) {
    sketch.key=(char) key;
    sketch.keyCode=key_code;
    sketch.keyPressed=true;
    sketch.keyPressed();
  }//press()

  /**
   * key and keyCode are left as they are, so a caller that releases one of two held keys sets
   * keyCode first.
   */
  static void release() {
    sketch.keyPressed=false;
    sketch.keyReleased();
  }//release()

  static void waitAlarm() throws InterruptedException {
    // Sleeping past the longer of the two alarms, plus a 20 ms margin, lets the next key or click
    // count as new input.
    Thread.sleep(Math.max(sketch.keyAlarm_length, sketch.mouseAlarm_length)+20);
  }//waitAlarm()

  static void frame() throws InterruptedException {
    int frame_count=sketch.frameCount;
    // With noLoop() on, redraw() asks for exactly one draw(); a rise in frameCount shows that it
    // ran.
    sketch.redraw();
    waitFor(() -> sketch.frameCount>frame_count);
  }//frame()

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // The test fails through the assert after 10 seconds instead of hanging, and polls every 5 ms.
    long end=System.currentTimeMillis()+10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis()<end);
      Thread.sleep(5);
    }//while
  }//waitFor()

  static void tap(FoxDance2.Fox fox, int key, int key_code) throws InterruptedException {
    press(key, key_code);
    fox.update();
    release();
    waitAlarm();
  }//tap()

  /**
   * Makes a fox with toggle key '1', waits one alarm length, taps '1' and checks that the fox took
   * control.
   */
  static FoxDance2.Fox controlled(int column, int row) throws InterruptedException {
    FoxDance2.Fox fox=fox(column, row, '1');
    waitAlarm();
    tap(fox, '1', 0);
    assertTrue(fox.active);
    return fox;
  }//controlled()

  static void assertAt(FoxDance2.Fox fox, int row, int column) {
    assertEquals("row", row, fox.row);
    assertEquals("column", column, fox.column);
    // The root note steps 7 per column and 4 per row, mod 12: row 3, column 5 gives (35+12)%12=11.
    assertEquals("root", (7*column+4*row)%12, fox.note1);
  }//assertAt()

  @Test
  public void startsWindowWithThreeSoundingFoxes() {
    assertEquals(768, sketch.width);
    assertEquals(768, sketch.height);
    assertTrue(sketch.frame.isVisible());
    for (FoxDance2.Fox fox : new FoxDance2.Fox[] {sketch.fox1, sketch.fox2, sketch.fox3}) {
      assertTrue(fox.currentSprite.width>0);
      assertTrue(fox.activeIcon.width>0);
      for (Object out : new Object[] {fox.out1, fox.out2, fox.out3, fox.out4}) assertNotNull(out);
    }//for
  }//startsWindowWithThreeSoundingFoxes()

  @Test
  public void keysTakeAndGiveUpControl() throws InterruptedException {
    FoxDance2.Fox[] foxes={fox(7, 12, '1'), fox(9, 3, '2'), fox(2, 6, '3')};
    char[] keys={'1', '1', '4', ' '};
    // Each row is the foxes' active flags after that key: '1' turns fox 1 on and then off, '4'
    // turns on all three, and ' ' turns them all off.
    boolean[][] expected={{true, false, false}, {false, false, false}, {true, true, true}, {false, false, false}};
    for (int i=0; i<keys.length; i++) {
      waitAlarm();
      press(keys[i], 0);
      for (FoxDance2.Fox fox : foxes) fox.update();
      release();
      for (FoxDance2.Fox fox : foxes) fox.update();//a frame with no key down
      for (int f=0; f<foxes.length; f++) {
        assertEquals("after '"+keys[i]+"', fox "+(f+1), expected[i][f], foxes[f].active);
      }//for
    }//for
    waitAlarm();
    press('1', 0);//held past the debounce, it toggles once
    foxes[0].update();
    waitAlarm();
    foxes[0].update();
    release();
    assertTrue(foxes[0].active);
  }//keysTakeAndGiveUpControl()

  @Test
  public void arrowsMoveControlledFoxAndWrap() throws InterruptedException {
    FoxDance2.Fox fox=controlled(0, 0);
    FoxDance2.Fox idle=fox(5, 1, '2');
    press(FoxDance2.CODED, FoxDance2.UP);
    fox.update();
    idle.update();
    // UP from row 0 lands on row 2 and LEFT from column 0 on column 11, so moves wrap at the grid
    // edges.
    fox.update();//a held key moves once per keyAlarm_length
    release();
    assertAt(fox, 2, 0);
    assertAt(idle, 1, 5);
    waitAlarm();
    tap(fox, FoxDance2.CODED, FoxDance2.LEFT);
    assertAt(fox, 2, 11);
    tap(fox, FoxDance2.CODED, FoxDance2.RIGHT);
    assertAt(fox, 2, 0);
    tap(fox, FoxDance2.CODED, FoxDance2.DOWN);
    assertAt(fox, 0, 0);

    // With DOWN and RIGHT both held, one frame lets draw() set the diagonal flag, and the fox then
    // moves one step on each axis.
    press(FoxDance2.CODED, FoxDance2.DOWN);
    press(FoxDance2.CODED, FoxDance2.RIGHT);
    frame();//draw() sets the diagonal flags
    fox.update();
    // Each key is released with its own keyCode, and the next frame clears down_right.
    sketch.keyCode=FoxDance2.DOWN;
    release();
    sketch.keyCode=FoxDance2.RIGHT;
    release();
    frame();
    assertAt(fox, 1, 1);
    assertFalse(sketch.down_right);
  }//arrowsMoveControlledFoxAndWrap()

  @Test
  public void clickOnGridMovesControlledFox() throws InterruptedException {
    FoxDance2.Fox fox=controlled(0, 0);
    // The +10 puts the point inside column 5 and not on its left edge.
    sketch.mouseX=(int) (5*sketch.tile_size)+10;
    sketch.mousePressed=true;
    // Three y values that lie off the grid, the grid's exact bottom edge among them; none may move
    // the fox.
    for (int outside_y : new int[] {100, (int) (sketch.grid_y+sketch.rows*sketch.tile_size), 740}) {
      sketch.mouseY=outside_y;
      fox.update();
      assertAt(fox, 0, 0);
    }//for
    sketch.mouseY=(int) (sketch.grid_y+3*sketch.tile_size)+10;
    fox.update();
    sketch.mousePressed=false;
    assertAt(fox, 3, 5);
    waitAlarm();
    sketch.mouseX=(int) (13*sketch.tile_size)+10;
    sketch.mouseY=(int) (sketch.grid_y+7*sketch.tile_size)+10;
    sketch.mousePressed=true;
    fox.update();
    sketch.mousePressed=false;
    assertAt(fox, 7, 13);
    // move_index reaching 1 shows that saved move 0 (column 5, row 3) has played; wrapping back to
    // 0 shows that move 1 has played.
    tap(fox, '1', 0);//given up, it replays the clicks with their notes
    waitFor(() -> { fox.update(); return fox.move_index==1; });
    assertEquals((7*5+4*3)%12, fox.note1);
    waitFor(() -> { fox.update(); return fox.move_index==0; });
    assertEquals((7*13+4*7)%12, fox.note1);
  }//clickOnGridMovesControlledFox()

  @Test
  public void chordKeysSetChordNotesAndFrequencies() throws InterruptedException {
    FoxDance2.Fox fox=controlled(0, 0);
    String chord_keys="qweasd";
    for (int i=0; i<chord_keys.length(); i++) {
      tap(fox, chord_keys.charAt(i), 0);
      assertEquals("key "+chord_keys.charAt(i), i, fox.current_chord);
    }//for
    // From root 9 the notes sit 0, 4, 7 and 11 steps above, mod 12: 9, 13%12=1, 16%12=4, 20%12=8.
    fox.changeChord(9, 2);
    int[] expected={9, 1, 4, 8};
    assertArrayEquals(expected, new int[] {fox.note1, fox.note2, fox.note3, fox.note4});
    Oscil[] waves={fox.wave1, fox.wave2, fox.wave3, fox.wave4};
    // Each oscillator's frequency is looked up in sketch.notes by its note index.
    for (int i=0; i<4; i++) assertEquals(sketch.notes[expected[i]], waves[i].frequency.getLastValue(), 0.001f);
  }//chordKeysSetChordNotesAndFrequencies()

  @Test
  public void givenUpFoxReplaysItsMovesInLoop() throws InterruptedException {
    FoxDance2.Fox fox=controlled(0, 0);
    tap(fox, FoxDance2.CODED, FoxDance2.RIGHT);
    Thread.sleep(200);
    tap(fox, FoxDance2.CODED, FoxDance2.DOWN);
    tap(fox, '1', 0);
    assertFalse(fox.active);
    assertEquals(2, fox.savedMoves.size());
    assertTrue(fox.savedMoves.get(1).intended_millis>=fox.savedMoves.get(0).intended_millis+100);
    int[][] expected={{0, 1}, {1, 1}, {0, 1}};//row, column: in order, then looping
    for (int[] step : expected) {
      long start=System.currentTimeMillis();
      int move_index=fox.move_index;
      waitFor(() -> { fox.update(); return fox.move_index!=move_index; });
      // A replayed step must not come sooner than its saved intended_millis after the previous
      // step.
      assertTrue(System.currentTimeMillis()-start>=fox.savedMoves.get(move_index).intended_millis);
      assertAt(fox, step[0], step[1]);
    }//for
    tap(fox, '1', 0);
    assertTrue(fox.active);
    // Taking control again empties the saved moves.
    assertEquals(0, fox.savedMoves.size());
  }//givenUpFoxReplaysItsMovesInLoop()

  @Test
  public void changeSoundsChordThenFades() throws InterruptedException {
    FoxDance2.Fox fox=controlled(0, 0);
    // Even at volume 0, a move sets each wave's amplitude to base_volume, and each later update
    // lowers it.
    fox.volume=0;
    press(FoxDance2.CODED, FoxDance2.RIGHT);
    fox.update();
    release();
    assertEquals(sketch.base_volume, fox.wave1.amplitude.getLastValue(), 1e-6f);
    assertEquals(sketch.base_volume, fox.wave4.amplitude.getLastValue(), 1e-6f);
    fox.update();
    float faded=fox.wave1.amplitude.getLastValue();
    assertTrue(faded>0 && faded<sketch.base_volume);
    fox.update();
    assertTrue(fox.wave1.amplitude.getLastValue()<faded);
  }//changeSoundsChordThenFades()
}//class FoxDance2Test
