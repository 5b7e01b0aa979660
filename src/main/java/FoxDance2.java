/*
 * Runs a Processing sketch with three foxes, each driving four Minim oscillators tuned to a chord.
 * Each fox lights up the tiles of a 16 by 9 grid whose value (7*column+4*row)%12 matches one of
 * its notes. Every frame, draw() derives diagonal flags from the arrow booleans kept by
 * keyPressed()/keyReleased(), then calls update() on each fox, paints the grid and calls
 * display(). An active fox moves on keys or clicks, records each move and its delay since the
 * previous one as a SavedMove, and retunes through changeChord(). An inactive fox replays that
 * list in a loop with the same delays, and Alarm objects checked against millis() time the key and
 * mouse cooldowns.
 */
import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.ugens.Oscil;
import ddf.minim.ugens.Waves;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

/*
Press 1, 2 and 3 to take or give up control of a fox.
The spacebar deactivates the controlled foxes, allowing them to play a loop of their recorded moves.
Arrow keys move active foxes around!         Enjoy!!
*/
public class FoxDance2 extends PApplet {

  int beat_length=750;
  float base_volume=0.02f;

  int keyAlarm_length=100;
  int mouseAlarm_length=100;

  float grid_y=280;
  int rows=9;
  int columns=16;
  /**
   * 768/columns is integer division, 768/16 = 48, so tiles are 48 pixels and the 9 rows span y 280
   * to 712.
   */
  float tile_size=768/columns;

  /**
   * Modulus for note values and for the column wrap in Fox.wrap(), so note values and wrapped
   * columns stay in 0..11.
   */
  int mod=12;

  float time_offset=0;

  /**
   * Indexed by Fox.changeChord(); because its notes are reduced modulo mod, only the first twelve
   * entries are reached there.
   */
  float[] notes={261.63f, 277.18f, 293.66f, 311.13f, 329.63f, 349.23f, 369.99f, 392.00f, 415.30f, 440.00f, 466.16f, 493.88f, 523.25f, 554.37f, 587.33f, 622.25f, 659.26f, 698.46f, 739.99f, 783.99f, 830.61f, 880.00f, 932.33f, 987.77f};

  /**
   * Processing's key and keyCode hold only the most recent key, so the held state of each arrow is
   * tracked separately here.
   */
  boolean up_pressed,down_pressed,left_pressed, right_pressed;
  /**
   * Recomputed at the start of each draw() and read by Fox.update(), which tests them before
   * single arrows so two held arrows give a diagonal step.
   */
  boolean up_right,up_left,down_right,down_left;
  
  Minim minim;
  
  Fox fox1,fox2,fox3;

  PImage foxLeft,foxRight;
  PImage background;
  
  public void setup() {
    size(768, 768);
    println(tile_size);
    
    minim=new Minim(this);
    
    // Starting roots are (7*7+4*12)%12 = 1, (63+12)%12 = 3 and (14+24)%12 = 2; row 12 lies outside
    // the 0..2 range wrap() keeps and is only wrapped on the first keyboard move or replay step.
    fox1=new Fox(7,12,'1',color(247, 119, 45));
    fox2=new Fox(9,3,'2',color(152, 178, 52));
    fox3=new Fox(2,6,'3',color(223, 31, 66));
    foxLeft=loadImage("foxLeft.png");
    foxRight=loadImage("foxRight.png");
    background=loadImage("background.png");
    
  }//setup()
  
  public void draw() {
    
    // Cleared each frame so a released arrow ends diagonal movement at once.
    up_right=false;up_left=false;down_right=false;down_left=false;
    
    if (up_pressed && right_pressed) {
      up_right=true;
    }//if
    if (up_pressed && left_pressed) {
      up_left=true;
    }//if
    if (down_pressed && right_pressed) {
      down_right=true;
    }//if
    if (down_pressed && left_pressed) {
      down_left=true;
    }//if
      
    // Foxes update before anything is drawn, so this frame's moves and chords are what display()
    // shows.
    fox1.update();
    fox2.update();
    fox3.update();
    
    background(10,25,56);
    fill(10,25,56);
    noStroke();
    rect(0,0,400,200);
    // Fox.display() leaves its last tint in force, so it is cleared here or the background image
    // would take the previous frame's fox color.
    noTint();
    image(background, 0,0);
    
    noStroke();
    
    float noise_x=0;
    for(int row=0; row<rows; row++) {
      float noise_y=0;
      for(int column=0; column<columns; column++) {
        // Tile alpha comes from Perlin noise mapped from 0..1 to 189..246; coordinates step 0.5
        // per row and column and time_offset moves 0.05 per frame, so the pattern drifts.
        fill(250, 235, 194, map(noise(noise_x, noise_y, time_offset), 0, 1, 189,246));
        rect(column*tile_size, grid_y+(tile_size*row),tile_size,tile_size);
        noise_y+=0.5f;
      }//for
      noise_x+=0.5f;
    }//for
    
    fox1.display(10,height-50);
    fox2.display(50,height-50);
    fox3.display(90,height-50);
    
    textSize(13);
    fill(198);
    text("Controls:",175,height-35);
      text("1, 2 & 3: Take or give up control of a fox",190,height-20);
      text("4: Take control of all foxes",190,height-7);
    text("Spacebar: Give up control of all foxes",475,height-35);
    text("Arrow keys: Move controlled foxes",475,height-20);
    text("Q, W, E, A, S, & D: Change chords",475,height-7);
    
    time_offset+=0.05f;
  }//draw()
  
  /**
   * Each fox owns four line outputs, so twelve are closed before the applet stops.
   */
  public void stop() {
    fox1.closeAll();
    fox2.closeAll();
    fox3.closeAll();
    super.stop();
  }//stop()
  
  //////////////////////////////////////////////
  //////////////////////////////////////////////
  
  class Alarm {
    float target_millis;
    boolean finished;
    Alarm(float millis_delay) {
      target_millis=millis_delay+millis();      
    }//Alarm()
    /**
     * finished is only refreshed here, so run() must come before reading it, as Fox.update() does
     * for its three alarms; a 100 ms alarm made at 2000 ms reports finished from 2100 on, and a
     * cooldown restarts by replacing the Alarm.
     */
    public void run() {
      if (millis()>=target_millis) {
        finished=true;
      } else {
        finished=false;
      }//if
    }//run()
  }//class Alarm
  
  //////////////////////////////////////////////
  //////////////////////////////////////////////
  
  class Fox {
    /**
     * One line output per chord voice, each patched to the oscillator of the same number with a
     * random stereo pan.
     */
    AudioOutput out1,out2,out3,out4;
    Oscil wave1,wave2,wave3,wave4;
    Alarm keyAlarm,keyAlarm2,mouseAlarm;
    /**
     * Note values of the current chord, note1 being the root; display() highlights tiles whose
     * grid value equals any of them.
     */
    int note1=0,note2=0,note3=0,note4=0;
    /**
     * Shared amplitude of the four oscillators, set to base_volume by changeChord() and decayed in
     * update().
     */
    float volume;
    int column,row;
    int current_chord;
    int move_index;
    boolean active;
    boolean toggle_held;//toggle_key is still down since it last toggled this fox
    int rootColor,noteColor;
    char toggle_key;
    /**
     * millis() at the last recorded move or at activation; the gap up to the next move is stored
     * in that move.
     */
    int time_of_last_keypress;
    PImage currentSprite,activeIcon;
    
    /**
     * Moves made while active, cleared on activation and replayed in order while inactive.
     */
    ArrayList<SavedMove> savedMoves=new ArrayList<SavedMove>();
    
    Fox(int column, int row, char toggle_key, int base_color) {
      this.column=column;
      this.row=row;
      this.toggle_key=toggle_key;
      volume=0;
      
      out1=minim.getLineOut(Minim.STEREO, 1024);
      out2=minim.getLineOut(Minim.STEREO, 1024);
      out3=minim.getLineOut(Minim.STEREO, 1024);
      out4=minim.getLineOut(Minim.STEREO, 1024);
      out1.setPan(random(-1,1));
      out2.setPan(random(-1,1));
      out3.setPan(random(-1,1));
      out4.setPan(random(-1,1));
      // All amplitudes start at volume 0, and changeChord() below retunes every voice before any
      // frame runs.
      float note_frequency=notes[parseInt(random(notes.length))];
      wave1=new Oscil(note_frequency,0.25f,Waves.SINE);
      wave2=new Oscil(0,0.25f,Waves.SINE);
      wave3=new Oscil(0,0.25f,Waves.SINE);
      wave4=new Oscil(0,0.25f,Waves.SINE);
      setRandomWaveform(wave1);
      setRandomWaveform(wave2);
      setRandomWaveform(wave3);
      setRandomWaveform(wave4);
      wave1.setAmplitude(volume);
      wave2.setAmplitude(volume);
      wave3.setAmplitude(volume);
      wave4.setAmplitude(volume);
      wave1.patch(out1);
      wave2.patch(out2);
      wave3.patch(out3);
      wave4.patch(out4);
      
      active=false;
      // Root tiles and the icon use alpha 225; noteColor is the same color at alpha 175 for the
      // other chord notes.
      rootColor=color(red(base_color), green(base_color), blue(base_color), 225);
      noteColor=color(red(rootColor), green(rootColor), blue(rootColor), 175);
      keyAlarm=new Alarm(keyAlarm_length);
      keyAlarm2=new Alarm(keyAlarm_length);
      mouseAlarm=new Alarm(mouseAlarm_length);
      currentSprite=loadImage("foxLeft.png");
      activeIcon=loadImage("foxLeft.png");
      current_chord=4;
      // Chord 4 puts every voice on the root, so each fox starts on a single note.
      changeChord((7*this.column+4*this.row)%mod, current_chord);
      
      move_index=0;
      time_of_last_keypress=0;
    }//Fox()
    
    public void update() {
      
      keyAlarm.run();
      keyAlarm2.run();
      mouseAlarm.run();
      // Releasing the toggle key, or pressing another, clears toggle_held; while it stays down the
      // fox is not toggled back once the 100 ms cooldown ends.
      if (!keyPressed || key!=toggle_key) toggle_held=false;
      
      
      if (active) {
        
        if (keyPressed) {
          if (keyAlarm2.finished) {
            // Each fox checks space against its own state, so space deactivates every active fox;
            // the mouse and movement checks below still run once in this frame.
            if ((key==toggle_key && !toggle_held) || key==' ') {
              active=false;
              toggle_held=true;
              keyAlarm2=new Alarm(keyAlarm_length);
            }//if key pressed is yours
          }//if alarm done
        }//if key pressed
        
        if (mousePressed) {
          if (mouseAlarm.finished) {            
            // A click outside y 280..712 ends update() for this frame, skipping the keyboard
            // checks and the amplitude and decay steps.
            if (mouseY<grid_y || mouseY>=grid_y+(tile_size*rows)) {
              return;
            }//if the mouse clicked was not in the grid
            println("did it");
            // Example: mouseY 400 gives (400-280)/48 = 2.5, truncated to row 2, and mouseX 500
            // gives column 10. wrap() is not called on this path, so a click can set rows up to 8
            // and columns up to 15.
            int new_row=parseInt((mouseY-grid_y)/tile_size);
            int new_column=parseInt((mouseX/tile_size));
            println(new_row+", "+new_column);
            if (new_column>column) {
              currentSprite=loadImage("foxRight.png");
            } else if (new_column<column) {
              currentSprite=loadImage("foxLeft.png");
            }
            // Stores the delay since the previous move so replay reproduces the rhythm.
            savedMoves.add(new SavedMove(new_row,new_column,current_chord,millis()-time_of_last_keypress));
            time_of_last_keypress=millis();
            row=new_row;
            column=new_column;
            changeChord((7*this.column+4*this.row)%mod, current_chord);
            mouseAlarm=new Alarm(mouseAlarm_length);
          }//if alarm done
        }//if mouse pressed
          
        if(keyPressed){
          if(keyAlarm.finished) {
            boolean moved=false;
              
            // Diagonals are tested first because with two arrows held key and keyCode report only
            // the last one.
            if(up_right==true) {
              row--;column++;
              moved=true;
            } else if(up_left==true) {
              row--;column--;
              moved=true;
            } else if(down_right==true) {
              row++;column++;
              moved=true;
            } else if(down_left==true) {
              row++;column--;
              moved=true;
            }else if(key==CODED ) {                
              if (keyCode==UP) {
                row--;
                moved=true;
              } else if (keyCode==DOWN) {
                row++;
                moved=true;
              } else if (keyCode==LEFT) {
                column--;
                moved=true;
                currentSprite=loadImage("foxLeft.png");
              } else if (keyCode==RIGHT) {
                column++;
                moved=true;
                currentSprite=loadImage("foxRight.png");
              }//which coded key
            } else if(key!=CODED) {
              if (key=='q') {
                current_chord=0;
                moved=true;
              } else if(key=='w') {
                current_chord=1;
                moved=true;
              } else if(key=='e') {
                current_chord=2;
                moved=true;
              } else if(key=='a') {
                current_chord=3;
                moved=true;
              } else if(key=='s') {
                current_chord=4;
                moved=true;
              } else if(key=='d') {
                current_chord=5;
                moved=true;
              }//if chords
            }//if coded or not
            
            // Keeps row in 0..2 and column in 0..11, even on frames with no move.
            wrap();
            if(moved) {
              savedMoves.add(new SavedMove(row,column,current_chord,millis()-time_of_last_keypress));
              time_of_last_keypress=millis();
              changeChord((7*this.column+4*this.row)%mod, current_chord);
            }//if moved
            
            // Restarted on every pressed frame once finished, so a held key acts at most once per
            // 100 ms.
            keyAlarm=new Alarm(keyAlarm_length);
          }//if alarm finished
        }//if any key
      
        
      } else if (!active) {//if inactive
        
        if(keyPressed){
          if(keyAlarm2.finished) {
            // Activation drops the old recording and restarts timing; '4' activates every inactive
            // fox since each checks it.
            if((key==toggle_key && !toggle_held) || key=='4') {//press 4 to activate all foxes
              toggle_held=true;
              savedMoves.clear();
              time_of_last_keypress=millis();
              move_index=0;
              keyAlarm2=new Alarm(keyAlarm_length);
              active=true;
            }//if toggle_key match
          }//if alarm done
        }//if key pressed
        
        if (savedMoves.size()>0) {
          SavedMove move=savedMoves.get(move_index);
          move.update();
          if (move.ready) {
            if (move.column>column) {
              currentSprite=loadImage("foxRight.png");
            } else if (move.column<column) {
              currentSprite=loadImage("foxLeft.png");
            }//if
            row=move.row;
            column=move.column;
            wrap();
            current_chord=move.chord;
            // Resetting both flags lets this move wait its full delay again on the next pass of
            // the loop.
            move.ready=false;
            move.initialized=false;
            move_index++;
            // Returns to the first move, so moves stored with 500 and 300 ms keep playing 500 ms
            // then 300 ms after each previous step.
            if (move_index>=savedMoves.size()) move_index=0;
            changeChord((7*this.column+4*this.row)%mod, current_chord);
          }//if ready
        }//if
      }//if(!active)
      
      // Amplitude is applied before decay, so after changeChord() voices play at 0.02, then 0.93
      // times less per frame, about 0.0097 after ten frames.
      wave1.setAmplitude(volume);
      wave2.setAmplitude(volume);
      wave3.setAmplitude(volume);
      wave4.setAmplitude(volume);
      volume=max(0,volume*0.93f);
      
    }//update()
    
    public void display(float x, float y) {     
      stroke(0,0,255,255);
      // Draws the summed left buffers of the first three outputs, one pixel per sample, scaled by
      // 1000 around y 140; each fox draws its own trace over the same area.
      for(int i=0; i < out1.left.size()-1; i++) {
        float h1=100+1000*out1.left.get(i)+1000*out2.left.get(i)+1000*out3.left.get(i);
        float h2=100+1000*out1.left.get(i+1)+1000*out2.left.get(i+1)+1000*out3.left.get(i+1);
        line(i,h1+40,i+1,h2+40);
      }//for
      
      // Locals shadow the fields so an inactive fox draws at alpha 125 for the root and 75 for the
      // other notes without changing its stored colors.
      int rootColor=this.rootColor;
      int noteColor=this.noteColor;
      if(!active){
        rootColor=color(red(this.rootColor), green(this.rootColor), blue(this.rootColor), 125);
        noteColor=color(red(rootColor), green(rootColor), blue(rootColor), 75);
      }//if(!active)
        
      for(int grid_row=0; grid_row<rows; grid_row++) {
        for(int grid_column=0; grid_column<columns; grid_column++) {
          // Same formula as the fox's root, so the sprite appears on every tile whose value is in
          // the chord, not only at the fox's own row and column.
          int chord_note=(7*grid_column+4*grid_row)%mod;
          
          boolean tinted=false;//whether this tile shows the fox
          if(chord_note==note2%mod||chord_note==note3%mod||chord_note==note4%mod) {
            tint(noteColor);
            tinted=true;
          }//if these are notes you want to highlight
          // Tested after the other notes so the root tint wins when a voice equals the root, as in
          // chord 4.
          if(chord_note==note1%mod) {
            tint(rootColor);
            tinted=true;
          }//if this is the root, a more opaque color
          
          if(tinted){
            image(currentSprite,(grid_column*tile_size), grid_y+(tile_size*grid_row),tile_size,tile_size);
          }//if
          
        }//for columns
      }//for rows
      
      // The icon uses the possibly dimmed root color, showing whether the fox is active; this tint
      // stays set until draw() calls noTint().
      tint(rootColor);
      image(activeIcon,x,y);
    }//display()
    
    /**
     * Adds fixed offsets to the root modulo 12: root 1 gives 1, 5, 8, 1 for chord 0 and 1, 5, 8, 0
     * for chord 2; a chord outside 0..6 leaves every voice on the root. Resetting volume makes
     * each change audible again.
     */
    public void changeChord(int note1, int chord) {//takes a root note and a chord selection
      
      this.note1=note1;
      note2=note1;
      note3=note1;
      note4=note1;
      if(chord==0) {//first chord
        note2=(note1+4)%mod;
        note3=(note1+7)%mod;
        note4=note1%mod;
      }//first chord preset
      if(chord==1) {//second chord
        note2=(note1+3)%mod;
        note3=(note1+7)%mod;
        note4=note1%mod;
      }//second chord preset
      if(chord==2) {//third chord
        note2=(note1+4)%mod;
        note3=(note1+7)%mod;
        note4=(note1+11)%mod;
      }//third chord preset
      if(chord==3) {//fourth chord
        note2=(note1+4)%mod;
        note3=(note1+7)%mod;
        note4=(note1+10)%mod;
      }//fourth chord preset
      if(chord==4) {//fifth chord
        note2=note1%mod;
        note3=note1%mod;
        note4=note1%mod;
      }//fifth chord preset
      if(chord==5) {//sixth chord
        note2=(note1+4)%mod;
        note3=(note1+8)%mod;
        note4=note1%mod;
      }//sixth chord preset
      if(chord==6) {//seventh chord
        note2=(note1+2)%mod;
        note3=(note1+6)%mod;
        note4=note1%mod;
      }//seventh chord preset
      
      // Callers pass a non-negative root reduced modulo 12, so each value is already in 0..11 and
      // constrain leaves it unchanged.
      this.note1=constrain(this.note1,0,notes.length);
      note2=constrain(note2,0,notes.length);
      note3=constrain(note3,0,notes.length);
      note4=constrain(note4,0,notes.length);
      
      wave1.setFrequency(notes[this.note1]);
      wave2.setFrequency(notes[note2]);
      wave3.setFrequency(notes[note3]);
      wave4.setFrequency(notes[note4]);
      
      volume=base_volume;
    }//changeChord()
    
    public void wrap() {
      // Java's % keeps the sign, so row -1 stays -1 and the row<0 case turns it into 2; column 12
      // becomes 0 through % alone.
      row=row%3;
      column=column%mod;
      
      if (row<0) {
        row=2;
      }//if
      if (row>2) {
        row=0;
      }//if
      if (column<0) {
        column=mod-1;
      }//if
      if (column>mod-1) {
        column=0;
      }//if
    }//wrap()
    
    public void closeAll(){
      out1.close();
      out2.close();
      out3.close();
      out4.close();
    }//closeAll()
  }//class Fox
  
  //////////////////////////////////////////////
  //////////////////////////////////////////////
  
  class SavedMove {
    /**
     * Delay in ms from the previous recorded move, or from activation for the first, to this one.
     */
    int intended_millis;
    int starting_millis;
    int row;
    int column;
    int chord;
    Alarm myAlarm;
    boolean initialized;
    boolean ready;
    SavedMove(int row, int column, int chord, int intended_millis) {
      this.intended_millis=intended_millis;
      this.row=row;
      this.column=column;
      this.chord=chord;
      // Replaced on the first update(), so replay timing counts from when the move starts waiting.
      starting_millis=millis();
      initialized=false;
      ready=false;
    }//SavedMove()
    public void update() {
      if(!initialized){
        starting_millis=millis();
        initialized=true;
      }//if
      // Strictly greater, so even a 0 ms move becomes ready no earlier than the next frame.
      if ((millis()-starting_millis)>intended_millis) {
        ready=true;
      }//if
    }//update()
  }//class SavedMove
  
  //////////////////////////////////////////////
  //////////////////////////////////////////////

  
  class ArrowKeys {
    
  }//class ArrowKeys
  
  //////////////////////////////////////////////
  //////////////////////////////////////////////
  
  public void setRandomWaveform(Oscil oscil) {
    // random(10) lies in [0,10), giving each of the ten waveform bands equal chance; the harmonic
    // variants take 0, 1 or 2 harmonics.
    float random=random(10);
    if(random<1) {
      oscil.setWaveform(Waves.SINE);
    } else if (random<2) {
      oscil.setWaveform(Waves.triangle(random(0,1)));
    } else if (random<3) {
      oscil.setWaveform(Waves.saw(random(0,1)));
    } else if (random<4) {
      oscil.setWaveform(Waves.square(random(0,1)));
    } else if (random<5) {
      oscil.setWaveform(Waves.QUARTERPULSE);
    } else if (random<6) {
      oscil.setWaveform(Waves.PHASOR);
    } else if (random<7) {
      oscil.setWaveform(Waves.randomNoise());
    } else if (random<8) {
      oscil.setWaveform(Waves.pulse(random(1)));
    } else if (random<9) {
      oscil.setWaveform(Waves.randomNHarms(parseInt(random(3))));
    } else if (random<10) {
      oscil.setWaveform(Waves.randomNOddHarms(parseInt(random(3))));
    }//if
  }//setRandomWaveform()
  
  /**
   * Only arrow keys are tracked; Fox.update() reads every other key straight from key.
   */
  public void keyPressed() {
    if (key==CODED) {
      if (keyCode==UP) {
        up_pressed=true;
      } else if (keyCode==DOWN) {
        down_pressed=true;
      } else if (keyCode==LEFT) {
        left_pressed=true;
      } else if (keyCode==RIGHT) {
        right_pressed=true;
      }//if right
    }//if key is coded
  }//keyPressed()
  
  public void keyReleased() {
    if (key==CODED) {
      if (keyCode==UP){
        up_pressed=false;
      } else if (keyCode==DOWN) {
        down_pressed=false;
      } else if (keyCode==LEFT) {
        left_pressed=false;
      } else if (keyCode==RIGHT) {
        right_pressed=false;
      }//if right
    }//if key is coded
  }//keyReleased()
  
   /**
    * Starts the sketch by class name, appending any command-line arguments.
    */
   public static void main(String[] args){
    String[] app_args={"FoxDance2"};
    if (args!=null) {
      PApplet.main(concat(app_args,args));
    } else {
      PApplet.main(app_args);
    }//if    
  }//main()
}//class FoxDance2
