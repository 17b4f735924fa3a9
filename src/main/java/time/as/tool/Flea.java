/*
 * A one-pixel flea platformer that draws each frame into a 75 by 300 image and scales it to a 225
 * by 900 window. The constructor loads the level images and sounds, then runs startGame's endless
 * loop on the calling thread, which calls moveChar and repaint on every tick. While
 * transitionOpening is below gameHeight, paint reveals a level from the bottom up and movement
 * pauses. Afterwards paint copies the frame into collisionField, which collideWithMap reads to
 * decide what is solid. Key handlers set flags that moveChar reads, and touching a yellow pixel
 * loads the next level.
 */
package time.as.tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Flea extends JPanel implements KeyListener {

	/**
	 * Three times gameWidth and gameHeight, so each game pixel becomes a 3 by 3 block on screen.
	 */
	int panelWidth = 225;
	int panelHeight = 900;
	
	Color veryLightGray = new Color(200, 200, 200);
	
	int gameWidth = 75;
	int gameHeight = 300;
	
	int posX = 36;
	int posY = 250;
	
	/**
	 * A jump moves up one pixel and loads this many further steps, but gravity cancels the last
	 * one, so a held jump peaks 6 pixels up: posY 250 to 244.
	 */
	int jumpPermit = 6;
	int jumpStepLeft = 0;
	
	/**
	 * Counts down once per tick without horizontal progress, and below 1 the trail is cleared, so
	 * standing still for 15 ticks erases it.
	 */
	int permittedFramesToStop = 15;
	int framesCurrentlyStill;
	
	/**
	 * Holds the flea's position from the start of each tick. paint draws some of these points in
	 * gray, and because collisionField is copied from that frame they become solid.
	 */
	ArrayList<Point> pastSelves = new ArrayList<Point>();
	
	int dirX;
	
	int currentLevel = 0;
	
	/**
	 * Holds the number of bottom rows revealed so far. paint raises it by one per painted frame
	 * and nextLevel resets it.
	 */
	int transitionOpening = 0;
	
	int slowModePress;
	int leftPress;
	int rightPress;
	int jumpPress;
	
	int aPress;
	int dPress;
	int wPress;
	int lPress;
	int rPress;
	int upPress;
	
	
	JFrame frame;
	
	String relativePath = new File("").getAbsolutePath();
	
	BufferedImage level;
	
	/**
	 * Everything non-white here blocks movement. Only paint writes it, after an opening has
	 * finished.
	 */
	BufferedImage collisionField = new BufferedImage(gameWidth, gameHeight, BufferedImage.TYPE_INT_RGB);
			
	
	BufferedImage drawField = new BufferedImage(gameWidth, gameHeight, BufferedImage.TYPE_INT_RGB);
	
	BufferedImage[] levels;

	public static void main(String[] args) {
		new Flea();
	}

	
	private static Clip clip = null;
	
	
	/**
	 * The frame is shown before the images load. Because startGame never returns, this constructor
	 * never finishes and the calling thread becomes the game loop.
	 */
	public Flea() {
		setPreferredSize( new Dimension(panelWidth, panelHeight) );

		frame = new JFrame("Flea");

		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		frame.setContentPane(this);
		frame.pack();
		frame.setLocationRelativeTo( null );
		frame.setVisible( true );

		frame.addKeyListener(this);
				
		try {
				
			levels = new BufferedImage[5];
			
		    levels[0] = ImageIO.read(new File(relativePath + "/img/lvl1.png"));
		    levels[1] = ImageIO.read(new File(relativePath + "/img/lvl2.png"));
		    levels[2] = ImageIO.read(new File(relativePath + "/img/lvl3.png"));
		    levels[3] = ImageIO.read(new File(relativePath + "/img/end.png"));
		    levels[4] = ImageIO.read(new File(relativePath + "/img/cred.jpg"));
		    
		    level = levels[0];
	       
	        playSound("rainloop.wav", true);
	    
	      } catch (IOException e) {
	        e.printStackTrace();
	        System.exit(1);
	      }
		
		playSound("drum.wav", false);

		startGame();

	}
	
	private void playSound(String soundName, boolean loop) {
	      try {
	        // Every call opens a new Clip. Errors are printed and the game carries on silently.
	        AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new File(relativePath + "/snd/" + soundName));
	        Clip sound = AudioSystem.getClip();
	        sound.open(audioInputStream);
	        audioInputStream.close();
	        // A sound that has played to its end gives its line back.
	        sound.addLineListener(event -> {
	        	if (event.getType() == LineEvent.Type.STOP) sound.close();
	        });
	        if (loop) {
	        	sound.loop(Clip.LOOP_CONTINUOUSLY);
	        }
	        sound.start();
	      } catch (UnsupportedAudioFileException e) {
	        e.printStackTrace();
	      } catch (IOException e) {
	        e.printStackTrace();
	      } catch (LineUnavailableException e) {
	        e.printStackTrace();
	      }
	    }
	
	private void startGame() {
		while (true) {
			
			// Ticks run every 8 ms during the opening, otherwise every 33 ms, or 63 ms while Shift
			// is held.
			if (transitionOpening >= gameHeight)
				moveChar();
			
			repaint();

			try {
				if (transitionOpening < gameHeight)
					Thread.sleep(8);
				else
					Thread.sleep(33 + slowModePress * 30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Shares its lock with paint, so a tick's movement never interleaves with a frame drawn on the
	 * event thread.
	 */
	private synchronized void moveChar() {
		
		if (wPress > 0 || upPress > 0)
			jumpPress = 1;
		else
			jumpPress = 0;
		
		if (rPress > 0 || dPress > 0)
			rightPress = 1;
		else
			rightPress = 0;
		
		if (lPress > 0 || aPress > 0)
			leftPress = 1;
		else
			leftPress = 0;
		
		dirX = rightPress - leftPress;
		
		int jump;
		
		// Holding left or right also counts as jumping, so walking makes the flea hop.
		if (rightPress > 0 || leftPress > 0)
			jump = 1;
		else
			jump = 0;
				
		jump += jumpPress;
		
		pastSelves.add(new Point(posX, posY));
		
		// Progress is judged by whether the sideways step is free. A level change triggered inside
		// collideWithMap resets the position mid-tick.
		if (dirX != 0 && collideWithMap(posX + dirX, posY) == false) framesCurrentlyStill = permittedFramesToStop;
		else framesCurrentlyStill--;
		
		if (framesCurrentlyStill < 1) pastSelves.clear();
		
		if (collideWithMap(posX + dirX, posY) == false) posX += dirX;
		
		// Wraps the flea around the sides: -1 becomes 74.
		posX = Math.floorMod(posX, gameWidth);
		
		if (jump > 0) {
			
			if (jumpStepLeft > 0) {
				if (collideWithMap(posX, posY - 1) == false) {
					posY--;
					jumpStepLeft--;
				} else jumpStepLeft = 0;
			} else
				if (isGroundBelow(posX, posY) && collideWithMap(posX, posY - 1) == false) {
					jumpStepLeft = jumpPermit;
					posY--;
					
					playSound("jump.wav", false);
					
				} else jumpStepLeft = 0;
		} else jumpStepLeft = 0;
		
		// Gravity is skipped while jump steps remain, which is why the final step is cancelled in
		// the same tick.
		if (collideWithMap(posX, posY +1) == false && jumpStepLeft == 0) {
			posY++;
		}

		
	}

		
	/**
	 * Decides only whether a jump may start. Falling checks collideWithMap directly.
	 */
	public boolean isGroundBelow(int x, int y) {
		
		 // A diagonal cell below counts as ground only when the cell beside it is open.
		 if (collideWithMap(x, y + 1)) {
		return true;
		 }
		 
		 if (collideWithMap(x - 1, y + 1) && collideWithMap(x - 1, y) == false) {
				return true;
			 }
		 
		 if (collideWithMap(x + 1, y + 1) && collideWithMap(x + 1, y) == false) {
				return true;
			 }
		
	return false;
	}
	
	
	/**
	 * x wraps but y does not, so y must lie within 0 to 299 or getRGB throws. Yellow exit pixels
	 * and gray trail pixels count as solid.
	 */
	public boolean collideWithMap(int x, int y) {
		
		// yellow pixels mark the level exit; during the opening the old level's exit no longer counts
		if (transitionOpening >= gameHeight && collisionField.getRGB(Math.floorMod(x, gameWidth), y) == Color.yellow.getRGB()){
			nextLevel();
		}
		
		return collisionField.getRGB(Math.floorMod(x, gameWidth), y) != Color.white.getRGB();
		
	}
	
	
	/**
	 * Restarts the opening, so paint reveals the new image while the flea waits at the start
	 * point.
	 */
	private void nextLevel() {
		
		posX = 36;
		posY = 250;
		
		currentLevel++;
		
		level = levels[currentLevel];
		
		transitionOpening = 0;
		
		pastSelves.clear();
		
		playSound("drum.wav", false);
	}
	
	
	 @Override
	    public synchronized void paint(Graphics g) {
	        super.paint(g);
	        
	        if (level != null) {
	        	
	        	Graphics2D pallett = drawField.createGraphics();
	        	
	      
	        
	        if (transitionOpening < gameHeight) {
	        	
	        	pallett.setColor(Color.WHITE);
	        	pallett.fillRect(0, 0, gameWidth, gameHeight);
	        		        	
	        	// For each column, the bottom transitionOpening rows are copied exactly. The
	        	// non-white pixels above them are packed downward to sit just on top, so the level
	        	// seems to settle from below.
	        	for (int x = 0; x < level.getWidth(); x++) {
	        		
	        		int n = 0;
	        		
	        	for (int y = level.getHeight() - transitionOpening -1; y > -1; y--) {      		
	        		
	        		int color = level.getRGB(x, y);

	        		if (color != Color.WHITE.getRGB()){
	        			pallett.setColor(new Color(color));
	        			pallett.fillRect(x, gameHeight -1 - transitionOpening - n, 1, 1);
	        				n++;
	        		}
	        		}
	        	
	        	for (int t = 0; t < transitionOpening; t++) {
	        		
	        		int color = level.getRGB(x, gameHeight -1 - t);
	        		

	        			pallett.setColor(new Color(color));
	        			pallett.fillRect(x, gameHeight -1 - t, 1, 1);
	        			
	        		}
	        	
	        	}
	        
	        // Raised per painted frame, not per tick, so the opening always lasts 300 paints.
	        transitionOpening++;
	       
	        }else {
	        	
	
	        
		    pallett.drawImage(level, 0, 0, null);
	      
		    pallett.setColor(veryLightGray);
		    // Starts from the newest point and takes every fourth one, and index 0 is never drawn.
		    for (int i = pastSelves.size() - 1; i > 0; i-=4) {
		    	Point p = pastSelves.get(i);
		    	
		    	pallett.fillRect(p.x, p.y, 1, 1);
		    }
		    
		    // The copy happens before the flea's black pixel is added, so the flea never collides
		    // with itself.
		    Graphics2D collisionPallett = collisionField.createGraphics();
		    collisionPallett.drawImage(drawField, 0, 0, null);
		    collisionPallett.dispose();

	        }
	        
	        pallett.setColor(Color.BLACK);
	        pallett.fillRect(posX, posY, 1, 1);
	        pallett.dispose();
	        
	        g.drawImage(drawField.getScaledInstance(panelWidth, panelHeight, Image.SCALE_FAST), 0, 0, null);
	        
	        }
	        
	    }

		@Override
		public void keyTyped(KeyEvent e) {

		}

		@Override
		public void keyPressed(KeyEvent e) {
			
		    if ( e.getKeyCode() == KeyEvent.VK_A) aPress = 1;
		    if ( e.getKeyCode() == KeyEvent.VK_LEFT) lPress = 1;
		    if ( e.getKeyCode() == KeyEvent.VK_D) dPress = 1;
		    if ( e.getKeyCode() == KeyEvent.VK_RIGHT) rPress = 1;
		    if ( e.getKeyCode() == KeyEvent.VK_W) wPress = 1;
		    if ( e.getKeyCode() == KeyEvent.VK_UP) upPress = 1;
			    
			    if ( e.getKeyCode() == KeyEvent.VK_SHIFT) slowModePress = 1;

			    }

		@Override
		public void keyReleased(KeyEvent e) {
			
			if ( e.getKeyCode() == KeyEvent.VK_A) aPress = 0;
			if ( e.getKeyCode() == KeyEvent.VK_LEFT) lPress = 0;
			if ( e.getKeyCode() == KeyEvent.VK_D) dPress = 0;
			if ( e.getKeyCode() == KeyEvent.VK_RIGHT) rPress = 0;
			if ( e.getKeyCode() == KeyEvent.VK_W) wPress = 0;
			if ( e.getKeyCode() == KeyEvent.VK_UP) upPress = 0;
			
			if ( e.getKeyCode() == KeyEvent.VK_SHIFT) slowModePress = 0;
			
		}

}
