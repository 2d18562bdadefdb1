/*
 * Draws one frame of the game and feeds key input into the shared game state held in static fields
 * of Main. paint does one frame under Main.lock. Unless the game is paused (runState 2), it first
 * advances the timer, fires the timeout event, runs the state's per-frame and first-time actions,
 * applies the display mode, steps the animation and drops released keys. It then redraws the
 * current state's screen when a redraw is forced, when the state table asks for it, or when
 * paused, and finally lays the pause bar and resource check report over it. keyPressed and
 * keyReleased update the same key bitmasks under the same lock, so input and painting never
 * interleave.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends the Nokia UI full-screen canvas, so the soft-key area is drawn by this class too; the
 * state screens use fixed 240x320 coordinates, while the clip and the check report use the real
 * canvas size.
 */
public final class GameCanvas extends FullCanvas
{
    /**
     * Timer time of the last backlight refresh or key press; paint refreshes the lights only once
     * at least 5000 ms have passed since this value.
     */
    private long lastLightsTime = 0;

	public void paint( Graphics g )
	{
        final long nowMs = Main.timer.elapsed;
        // keep the backlight on, but let it go off after a minute without key presses
        if (nowMs - lastLightsTime >= 5000)
        {
            final long lastKey = Main.lastKeyPressTime;
            // Example: a last key press at 10000 and a frame at 75000 give 65000 >= 60000, so the
            // lights are no longer refreshed and the device's own timeout can switch them off;
            // lastKey <= 0 means no key was ever pressed, which keeps them on.
            boolean lightsAllowed = (lastKey <= 0L) || ((nowMs - lastKey) < 60000L);
            if (lightsAllowed)
            {
                DeviceControl.setLights(0,100);
                lastLightsTime = nowMs;
            }
        }

		// Read outside the lock; used only for the initial clip and the check report, not for the
		// state screens.
		final int iWidth = getWidth(), iHeight = getHeight();
		// Every field touched below is also written by the key handlers, so holding the lock keeps
		// a key event from landing in the middle of a frame.
		synchronized( Main.lock )	//sync paint & run
		{
			// While paused nothing advances: the timer is not updated, no timeout event fires and
			// pressed keys are not cleared.
			if( Main.runState != 2 )
			{
				Main.timer.updateElapsed();
				if( Main.lastPaintTime >= Main.stateEnd )
                {
                    Main.dispatchEvent( 33 );
                }
				// Each state owns a row of stateColumns[0] entries in stateTable[0]; column 6 is
				// the per-frame action, column 0 the enter action, column 1 the display mode and
				// column 3 the redraw-every-frame flag. Example: with 8 columns, state 4's
				// per-frame action is at index 38.
				Main.runAction( Main.stateTable[0][Main.stateColumns[0] * Main.state + 6] );

				// The enter action and the display mode wait until the state has been drawn once
				// (stateDrawn is set at the end of drawing), so they run on the frame after the
				// first paint; each one-shot flag is set before its work, so it runs only while
				// the flag stays false.
				if( Main.stateDrawn )
				{
					if( !Main.enterActionDone )
					{
						Main.enterActionDone = true;
						Main.runAction( Main.stateTable[0][Main.stateColumns[0] * Main.state] );
					}
					if( !Main.displayModeSet )
					{
						Main.displayModeSet = true;
						// Table values 1 to 4 become the first setDisplayMode argument 0 to 3; any
						// other value leaves the mode alone.
						switch( Main.stateTable[0][Main.stateColumns[0] * Main.state + 1] )
						{
						case 1:
							Main.setDisplayMode( 0, 1 );
							break;
						case 2:
							Main.setDisplayMode( 1, 1 );
							break;
						case 3:
							Main.setDisplayMode( 2, 1 );
							break;
						case 4:
							Main.setDisplayMode( 3, 1 );
							break;
						default:
							break;
						}
					}
				}
				if( Main.animation != null )
                {
                    Main.animation.handleKey();
                    Main.onAnimationStep();
                }

				// drop the keys released since the last frame
				Main.gameKeysDown &= ~Main.gameKeysReleased;
				// keyReleased puts a key pressed and released within the same tick into these
				// Released masks instead of clearing it, so the actions above still see it down
				// for one frame; the masks are emptied only after that.
				Main.gameKeysReleased = 0x0L;
				Main.keysDown &= ~Main.keysReleased;
				Main.keysReleased = 0x0L;
				Main.specialKeysDown &= ~Main.specialKeysReleased;
				Main.specialKeysReleased = 0x0L;
			}

			Main.setClip( g, 0, 0, iWidth, iHeight );
			// Recorded even while paused, because the timeout check on the next frame compares
			// against it.
			Main.lastPaintTime = Main.timer.elapsed;

			// A state redraws every frame only when its column 3 is nonzero; otherwise it redraws
			// only when forceRedraw is set or the game is paused.
			boolean redrawEveryFrame = Main.stateTable[0][Main.stateColumns[0] * Main.state + 3] != 0;
			if( Main.forceRedraw || redrawEveryFrame || Main.runState == 2 )
			{
				Main.forceRedraw = false;
				// fullRedraw holds the pending request for this frame only and is cleared after
				// drawing; states 9, 19 and 36 repaint their static parts only when it is set or
				// when paused.
				Main.fullRedraw = Main.fullRedrawPending;
				Main.fullRedrawPending = false;
				// Drawing helpers draw through Main.screen, which points at g only while the state
				// screen is drawn and is set back to null afterwards.
				Main.screen = g;

				// Resets the clip stack to the full 240x320 screen; after the two pushes clipDepth
				// is 2.
				Main.clipDepth = 0;
				Main.clipX = 0;
				Main.clipY = 0;
				Main.clipStack[Main.clipDepth++] = 240;
				Main.clipWidth = 240;
				Main.clipStack[Main.clipDepth++] = 320;
				Main.clipHeight = 320;

				if( Main.runState == 2 )
				{
					// The paused screen starts from black, because several states repaint their
					// background only when fullRedraw is set or the game is paused.
					Main.screen.setColor( 0x000000 );	//black
					Main.screen.fillRect( 0, 0, 240, 320 );
				}

				// Each case draws one state's screen; states with no case draw nothing but are
				// still marked as drawn.
				switch( Main.state )
				{
				case 1:
					Main.drawMenu( null, true, false, true, true, true, true, -1, -1, false );
					break;
				case 2:
					Main.drawTextScreen( Main.getText( 18 + 3 ) );
					break;
				case 3:
					Main.drawMenu( Main.getText( 21 ), false, false, true, false, true, true, -1, -1, false );
					Main.drawLayoutElement( 0, 30681936399040518L );
					break;
				case 4:
					// scrollOffset[1] shifts the x position and scrollOffset[0] the y position;
					// the same pairing is used by every scrolled drawScene call below.
					Main.drawScene( 10, 1, 1, Main.scrollX + Main.scrollOffset[1], Main.scrollY + Main.scrollOffset[0], true );
					break;
				case 6:
				{
					// language selection
					final String languageNames = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano,Dansk";
					Main game = Main.instance;
					Graphics screen = Main.screen;
					Main.setClip( screen, 0, 0, 240, 320 );
					screen.setColor( 0xffffff );	//white
					screen.fillRect( 0, 0, 240, 320 );

					Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
					// itemSize is one text row; space keeps one row at the bottom for the soft-key
					// labels; fitSize shares the rest among the languages, with a zero count
					// treated as one. Example: font height 18 gives itemSize 20, space 300 and,
					// for 6 languages, fitSize 50, so menuSize is 20.
					int itemSize = font.getHeight()+2;
					int space = 320 - itemSize;
					int fitSize = space/(game.languageCount==0?1:game.languageCount);
					int menuSize = itemSize < fitSize ? itemSize : fitSize;

					screen.setFont( font );
					int lastOpen = 0;
					// Centres the list within space. Example: 150 - (6*20 >> 1) = 90, so entries
					// start at y 91, 111, up to 191.
					int pos = (space >> 1) - (game.languageCount*menuSize >> 1);
					for( int i2 = 0; i2 < game.languageCount; i2++ )
					{
						// Walks the comma-separated names: lastOpen is the start of the current
						// name and nextOpen the following comma, or the string's end for the last
						// name.
						int nextOpen = languageNames.indexOf( ',', lastOpen );
						if( nextOpen == -1 )
                        {
                            nextOpen = languageNames.length();
                        }

						if( game.language == i2 )
						{
							// outline for the selected entry
							screen.setColor( 0x444444 );
							// The grey copies drawn one pixel down, up, right and left form the
							// outline; the plain draw below then puts the magenta text on top.
							screen.drawSubstring( languageNames, lastOpen, nextOpen-lastOpen, 120, pos+1+1, Graphics.TOP | Graphics.HCENTER );
							screen.drawSubstring( languageNames, lastOpen, nextOpen-lastOpen, 120, pos+1-1, Graphics.TOP | Graphics.HCENTER );
							screen.drawSubstring( languageNames, lastOpen, nextOpen-lastOpen, 121, pos+1, Graphics.TOP | Graphics.HCENTER );
							screen.drawSubstring( languageNames, lastOpen, nextOpen-lastOpen, 119, pos+1, Graphics.TOP | Graphics.HCENTER );
							screen.setColor( 0x990099 );
						}
						else
                        {
                            screen.setColor( 0x444444 );
                        }
						screen.drawSubstring( languageNames, lastOpen, nextOpen-lastOpen, 120, pos+1, Graphics.TOP | Graphics.HCENTER );

                        pos += menuSize;
						// Skips the comma so the next name starts on its first letter.
						lastOpen = nextOpen+1;
					}

					screen.setColor( 0x444444 );	//grey
					// splitItem picks the entry at game.language from each comma list; these lists
					// follow the same order as the language names above.
					final String l = Main.splitItem( "Select,W\u00e4hlen,Selecc.,S\u00e9lect.,Selez.,V\u00e6lg", game.language, ',' ),
						r = Main.splitItem( "Exit,Been.,Salir,Quit.,Esci,Sluk", game.language, ',' );
					screen.drawString( l, 2, 318, Graphics.BOTTOM | Graphics.LEFT );
					screen.drawString( r, 238, 318, Graphics.BOTTOM | Graphics.RIGHT );
					break;
				}
				case 8:
					Main.drawPlayfield();
					break;
				case 9:
				{
					if( Main.fullRedraw || Main.runState == 2 )
                    {
                        Main.drawBackdrop( 15728960L, 0 );
                    }
					Main.beginLayout( 1688879939977493L, 0, 0 );
					Main.drawHeader( 1 );
					// elapsed is clamped to the state's duration, so the angle passed to sine
					// moves linearly from 90 to 270 and then stays at 270. Example: halfway
					// through, it is 90 + 180/2 = 180.
					final int duration = Main.stateEnd - Main.stateStart;
					int elapsed = Main.timer.elapsed - Main.stateStart;
					elapsed = elapsed < duration ? elapsed : duration;
					int firstPos = 154 + Main.sine( 90 + 180*elapsed/duration, 127 ) + 127;
					int secondPos = 176 + Main.sine( 90 + 180*elapsed/duration, 168 ) + 168;
					Main.drawLogoPart( Main.screen, 64, 101, firstPos );
					Main.drawLogoPart( Main.screen, 65, 172, secondPos );
					Main.endLayout();

					Main.beginLayout( 15728960L, 0, 0 );
					Main.screen.setColor( 0x333322 );
					Main.screen.fillRect( 0, 7, 240, 1 );
					Main.screen.fillRect( 0, 284, 240, 1 );
					Main.endLayout();

					Main.beginLayout( 1690086818316320L, 0, 0 );
					Main.drawLayoutText( 0, Main.leftSoftkeyLabel(), 6 );	//left | vcenter
					Main.endLayout();
					Main.beginLayout( 33778234163331104L, 0, 0 );
					Main.drawLayoutText( 0, Main.rightSoftkeyLabel(), 10 );	//right | vcenter
					Main.endLayout();

					final int now = Main.timer.elapsed;
					// At most once every 60 ms, one of 40 cells, chosen from a random number
					// modulo 40, steps its counter, which wraps from 15 back to 0 through the &
					// 0xf mask.
					if( now - Main.lastFlickerTime > 60 )
					{
						int r = Stopwatch.random.nextInt();
						int cell = (r<0?-r:r) % 40;
						Main.flickerCells[cell] = Main.flickerCells[cell]+1 & 0xf;
						Main.requestRepaint( true );
						Main.lastFlickerTime = now;
					}
					// Asking for a repaint on every frame keeps this screen animating even when
					// its state table flag is zero.
					Main.requestRepaint( true );
					break;
				}
				case 10:
					Main.drawMenu( null, false, false, true, true, false, false, Main.stateEnd - Main.stateStart, -1, false );
					Main.requestRepaint( true );
					Main.beginLayout( 1690086818316320L, 0, 0 );
					Main.drawLayoutText( 0, Main.leftSoftkeyLabel(), 6 );
					Main.endLayout();
					Main.beginLayout( 33778234163331104L, 0, 0 );
					Main.drawLayoutText( 0, Main.rightSoftkeyLabel(), 10 );
					Main.endLayout();
					break;
				case 11:
					Main.drawMenu( null, false, false, true, true, true, true, -1, Main.stateEnd - Main.stateStart, false );
					Main.requestRepaint( true );
					Main.beginLayout( 1690086818316320L, 0, 0 );
					Main.drawLayoutText( 0, Main.leftSoftkeyLabel(), 6 );
					Main.endLayout();
					Main.beginLayout( 33778234163331104L, 0, 0 );
					Main.drawLayoutText( 0, Main.rightSoftkeyLabel(), 10 );
					Main.endLayout();
					break;
				case 12:
					Main.beginLayout( 1690086818316320L, 0, 0 );
					Main.drawLayoutText( 0, Main.leftSoftkeyLabel(), 6 );
					Main.endLayout();
					Main.beginLayout( 33778234163331104L, 0, 0 );
					Main.drawLayoutText( 0, Main.rightSoftkeyLabel(), 10 );
					Main.endLayout();
					break;
				case 13:
					Main.drawHelpBackground();
					Main.drawHelpPage( Main.helpSelection == -1 );
					break;
				case 14:
					Main.drawPanel( 15728960L, 320 );
					break;
				case 15:
					Main.drawPlayfield();
					break;
				case 16:
				{
					// The goal counts only when the level has a positive goal and the score equals
					// it exactly.
					boolean goalReached = Main.levelGoals[Main.currentLevel] > 0 && Main.levelScore == Main.levelGoals[Main.currentLevel];
					Main.drawResult( 200, true, false, false, goalReached, Main.getText( 8 ) );
					int showTime = goalReached ? 4000 : 2000;
					int elapsed = Main.timer.elapsed - Main.stateStart;
					int stateLength = Main.stateEnd - Main.stateStart;
					// The result stays 4000 ms after a reached goal and 2000 ms otherwise, and
					// then state 41 is queued. elapsed is clamped to the state length, so a state
					// shorter than showTime never queues 41 from here.
					if( (elapsed < stateLength ? elapsed : stateLength) > showTime )
                    {
                        Main.nextState = 41;
                    }
					break;
				}
				case 17:
					Main.drawResult( 200, true, true, true, false, Main.getText( 9 ) );
					break;
				case 18:
					Main.drawResult( Main.stateEnd - Main.stateStart, false, false, false, false, null );
					break;
				case 19:
					if( Main.splashIndex < 2 )
					{
						int elapsed = Main.timer.elapsed - Main.stateStart;
						int stateLength = Main.stateEnd - Main.stateStart;
						elapsed = (elapsed < stateLength ? elapsed : stateLength);

						// Each splash image is drawn once and its reference dropped; splashStart
						// records when it appeared, and later frames only clear the screen when a
						// full redraw is requested.
						if( Main.splashImages[ Main.splashIndex ] != null )
						{
							Main.clearScreen();
							Main.screen.drawImage( Main.splashImages[Main.splashIndex], 240/2, 320/2, Graphics.VCENTER | Graphics.HCENTER );
							Main.splashImages[Main.splashIndex] = null;
							Main.splashStart = elapsed;
							break;
						}
                        if( Main.fullRedraw || Main.runState == 2 )
                        {
                            Main.clearScreen();
                        }
						// Example: an image shown at elapsed 500 moves the index on at the first
						// frame after 3500; once the index reaches 2, this state only clears the
						// screen.
						if( elapsed - Main.splashStart > 3000 ) ++Main.splashIndex;
						break;
					}
					Main.clearScreen();
					break;
				case 20:
				case 21:
					Main.setTextStyle( 0 );
					Main.drawLayoutText( 1, "www.studio.example", 3 );
					break;
				case 22:
					Main.drawDialog( Main.getText( 16 ), true );
					break;
				case 23:
					Main.drawBackdrop( 15728960L, 0 );
					break;
				case 24:
					Main.drawBackdrop( 15728960L, 0 );
					Main.beginLayout( 1688879939977493L, 0, 0 );
					Main.drawHeader( 0 );
					Main.endLayout();
					Main.beginLayout( 2815235112828961L, 0, 0 );
					Main.setTextStyle( 0 );
					Main.drawLayoutText( 0, Main.getText( 15 ), 3 );
					Main.endLayout();
					Main.beginLayout( 15728960L, 0, 0 );
					Main.screen.setColor( 0x333322 );
					Main.screen.fillRect( 0, 7, 240, 1 );
					Main.screen.fillRect( 0, 284, 240, 1 );
					Main.endLayout();
					Main.beginLayout( 1690086818316320L, 0, 0 );
					Main.drawLayoutText( 0, Main.leftSoftkeyLabel(), 6 );
					Main.endLayout();
					Main.beginLayout( 33778234163331104L, 0, 0 );
					Main.drawLayoutText( 0, Main.rightSoftkeyLabel(), 10 );
					Main.endLayout();
					break;
				case 25:
					Main.drawMenu( null, true, true, false, false, false, true, -1, -1, false );
					break;
				case 26:
				{
					Main.drawHelpBackground();
					Main.drawHelpPage( true );
					int top = 25;
					if( Main.isCompact() )
                    {
                        top = 171;
                    }
					final int barHeight = Main.barHeight();
					final int duration = Main.stateEnd - Main.stateStart;
					int elapsed = Main.timer.elapsed - Main.stateStart;
					elapsed = elapsed < duration ? elapsed : duration;
					// bar grows from its middle over the state's duration
					int half = elapsed*barHeight/duration >> 1;
					half = half < (barHeight >> 1) ? half : (barHeight >> 1);
					Main.drawBar( 10, top + (barHeight >> 1) - half, 220, half << 1, 0, 0x556699 );
					break;
				}
				case 27:
					Main.drawBackdrop( 15728960L, 0 );
					break;
				case 28:
				case 29:
					Main.drawScene( 10, 1, 1, Main.scrollX + Main.scrollOffset[1], Main.scrollY + Main.scrollOffset[0], true );
					break;
				case 30:
					// The intro sound plays once and only when sound is on; introSoundPlayed is
					// not cleared in this class.
					if( !Main.soundOff && !Main.introSoundPlayed )
					{
						Main.playSound( 30 );
						Main.introSoundPlayed = true;
					}
					Main.drawMenu( null, true, false, true, true, true, true, -1, -1, false );
					break;
				case 31:
					Main.drawMenu( null, true, false, true, true, true, true, -1, -1, false );
					break;
				case 32:
				case 35:
				case 37:
				case 44:
					Main.beginLayout( 1690086818316320L, 0, 0 );
					Main.drawLayoutText( 0, Main.leftSoftkeyLabel(), 6 );
					Main.endLayout();
					Main.beginLayout( 33778234163331104L, 0, 0 );
					Main.drawLayoutText( 0, Main.rightSoftkeyLabel(), 10 );
					Main.endLayout();
					break;
				case 33:
					Main.drawTextScreen( Main.getText( 18 + Main.resultIndex ) );
					Main.requestRepaint( true );
					break;
				case 34:
					Main.drawMenu( Main.getLevelName( Main.currentLevel ), true, true, true, true, false, true, -1, -1, false );
					break;
				case 36:
					// The backdrop, help page and soft keys are repainted only on a full redraw or
					// while paused; the frame and layout element are drawn on every frame.
					if( Main.fullRedraw || Main.runState == 2 )
					{
						Main.drawBackdrop( 15728960L, 0 );
						Main.drawHelpBackground();
						Main.drawHelpPage( true );
						Main.beginLayout( 1690086818316320L, 0, 0 );
						Main.drawLayoutText( 0, Main.leftSoftkeyLabel(), 6 );
						Main.endLayout();
						Main.beginLayout( 33778234163331104L, 0, 0 );
						Main.drawLayoutText( 0, Main.rightSoftkeyLabel(), 10 );
						Main.endLayout();
					}
					Main.drawFrame( 10, 110, 220, 166, 0, 0x556699 );
					Main.drawLayoutElement( 0, 30681936399040518L );
					break;
				case 38:
					Main.drawTextScreen( Main.getText( 46 ) );
					Main.requestRepaint( true );
					break;
				case 39:
					Main.drawTextScreen( Main.getText( 4 ) );
					Main.requestRepaint( true );
					break;
				case 40:
					Main.drawScene( 11, 1, 1, Main.scrollX, Main.scrollY, true );
					break;
				case 41:
					Main.drawDialog( Main.getText( 12 ), false );
					break;
				case 42:
					Main.drawScene( 5, 1, 1, Main.scrollX, Main.scrollY, true );
					break;
				case 43:
				case 45:
					Main.drawScene( 5, 1, 1, Main.scrollX + Main.scrollOffset[1], Main.scrollY + Main.scrollOffset[0], true );
					break;
				case 46:
					Main.drawScene( 82, 1, 1, 0, 1, true );
					break;
				case 47:
				case 48:
					Main.drawScene( 82, 1, 1, Main.scrollX + Main.scrollOffset[1], Main.scrollY + Main.scrollOffset[0], true );
					break;
				case 49:
					Main.drawBackdrop( 15728960L, 0 );
					break;
				case 50:
				{
					Main.drawHelpBackground();
					Main.drawHelpPage( false );
					int elapsed = Main.timer.elapsed - Main.stateStart;
					int stateLength = Main.stateEnd - Main.stateStart;
					elapsed = elapsed < stateLength ? elapsed : stateLength;
					int remaining = Main.stateEnd - Main.timer.elapsed;
					remaining = remaining > 0 ? remaining : 0;
					// Shift binds after addition, so the divisor is half the state length. Steps
					// stay capped at 25 until half the state is left, then fall linearly. Example:
					// length 1000, elapsed 750 and remaining 250 give 6250/500 = 12.
					int steps = 25*remaining/(elapsed + remaining >> 1);
					Main.drawPanelSteps( 15728960L, 320, steps < 25 ? steps : 25 );
					break;
				}
				case 51:
					Main.drawPanel( 15728960L, 320 );
					break;
				case 52:
				case 54:
					Main.drawCredits( true );
					break;
				case 53:
					Main.drawInfoPage( 7 );
					break;
				case 55:
					Main.drawInfoPage( 14 );
					break;
				case 56:
					Main.drawInfoPage( 13 );
					break;
				case 57:
					Main.drawBackdrop( 15728960L, 0 );
					Main.drawHeader( 2 );
					if( Main.showBonus )
                    {
                        Main.drawLayoutElement( 0, 54606678059253766L );
                    }
					Main.beginLayout( 15728960L, 0, 0 );
					Main.screen.setColor( 0x333322 );
					Main.screen.fillRect( 0, 7, 240, 1 );
					Main.screen.fillRect( 0, 284, 240, 1 );
					Main.endLayout();
					Main.beginLayout( 1690086818316320L, 0, 0 );
					Main.drawLayoutText( 0, Main.leftSoftkeyLabel(), 6 );
					Main.endLayout();
					Main.beginLayout( 33778234163331104L, 0, 0 );
					Main.drawLayoutText( 0, Main.rightSoftkeyLabel(), 10 );
					Main.endLayout();
					break;
				default:
					break;
				}

				Main.screen = null;
				Main.fullRedraw = false;
				// Marks the state as drawn, which lets the enter action and the display mode run
				// on the next frame.
				Main.stateDrawn = true;
			}
			// Runs on every paint, including paused ones and frames that skip drawing.
			Main.processInput();

			// The pause bar is drawn straight onto g after any state drawing; its left label
			// matches the left soft key, which resumes in keyPressed.
			if( Main.runState == 2 )	//paused
			{
				g.setColor( 0x000000 );	//black
				g.fillRect( 0, 214, 240, 320-214 );

				g.setColor( 0xcccccc );

				Main.drawLine( g, 1, 216, 238, 216 );

				g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );

				final String pausedLabel = Main.splitItem( "Paused,Pausiert,En pausa,Pause,In pausa,Pause", Main.instance.language, ',' ),
								 resumeLabel = Main.splitItem( "Resume,Weiter,Seguir,Retour,Riprendi,Forts\u00e6t", Main.instance.language, ',' );

				g.drawString( pausedLabel, 120, 220, Graphics.HCENTER | Graphics.TOP );
				g.drawString( resumeLabel, 2, 318, Graphics.LEFT | Graphics.BOTTOM );
			}

			// resource check result: red with the failed ids, green when all passed
			if( Main.checkReport != null )
			{
				// An empty report means every checked resource passed. The half-screen stays on
				// every frame until the check code is entered again, which sets the report back to
				// null.
				if( Main.checkReport.length() > 0 )
				{
					g.setColor(0xff0000);	g.fillRect(0,0,iWidth,iHeight>>1);	g.setColor(0xffffff);	g.drawString( Main.checkReport, 0,0, 0 );
				}
				else						{g.setColor(0x00ff00);g.fillRect(0,0,iWidth,iHeight>>1);}
			}
		}//synced
    }

    /**
     * Taking the lock makes both callbacks wait for a paint or key handler in progress; hideNotify
     * then pauses the game.
     */
    public void showNotify() { synchronized( Main.lock ) {}}
	public void hideNotify() { synchronized( Main.lock ) {Main.pauseGame();}}

	public void keyPressed( int keyCode )
    {
        // The resource check reads a stream and sleeps, which throw checked exceptions; the catch
        // rethrows them unchanged through sneakyThrow.
        try
        {
            final long nowMs = Main.timer.elapsed;
            // A key press also pushes back the next backlight refresh in paint by 5000 ms.
            lastLightsTime = nowMs;
            synchronized( Main.lock )
            {
                // keyReleased compares frameCounter with this tick to tell a tap within one frame
                // from a held key.
                Main.keyPressTick = Main.frameCounter;
                if( keyCode == 0x00 ) return;
                Main.lastKeyPressTime = Main.timer.elapsed;
                // Codes 0 to 63 set a bit in keysDown and codes -1 to -63 set bit -keyCode in
                // specialKeysDown; a new press also cancels a release still pending for that bit.
                // Codes outside these ranges reach no mask. Example: KEY_NUM5 (53) sets bit 53.
                if( keyCode >= 0x0 && keyCode <= 0x3f )	{Main.keysDown |= 0x1L<<keyCode;	Main.keysReleased &= ~(0x1L<<keyCode);}
                else if( keyCode < 0x0 && keyCode >= -0x3f ) {Main.specialKeysDown |= 0x1L<<-keyCode;	Main.specialKeysReleased &= ~(0x1L<<-keyCode);}

                // soft keys
                boolean softKeyHandled;
                // While paused, every key is consumed here and only the left soft key (-6)
                // resumes.
                if( Main.runState == 2 )
                {
                    if( keyCode == -6 )	Main.resumeGame();
                    softKeyHandled = true;
                }
                else if( keyCode == -6 )
                {
                    // The left soft key tries handler 0 and falls back to 5; the right soft key
                    // (-7) tries 1 and falls back to 3.
                    if( !Main.handleSoftKey( 0 ) )
                        Main.handleSoftKey( 5 );
                    softKeyHandled = true;
                }
                else if( keyCode == -7 )
                {
                    if( !Main.handleSoftKey( 1 ) )
                        Main.handleSoftKey( 3 );
                    softKeyHandled = true;
                }
                else if( keyCode != 0 )
                {
                    softKeyHandled = false;
                }
                else
                {
                    Main.handleSoftKey( 3 );
                    softKeyHandled = true;
                }
                // Soft keys stop here, so they never become game keys, code digits or events.
                if( softKeyHandled ) return;

                // A nonzero game key is tracked as a bit in its own mask, with the same press and
                // release rules as the raw key codes.
                final int gameKey = Main.toGameKey( keyCode );
                if( gameKey != 0 )
                {
                    Main.gameKeysDown |= 0x1L<<gameKey;
                    Main.gameKeysReleased &= ~(0x1L<<gameKey);
                }

                // '*' starts a code, digits are collected as hex nibbles, '#' submits it
                if( keyCode == KEY_STAR )	Main.typedCode = 0;
                else if( keyCode == KEY_POUND )
                {
                    // Example: '*', '1', '2', '#' builds 0x12 = 18 before it is passed to
                    // enterCode. typedCode is then reset to -1, so digits entered without a new
                    // '*' shift onto -1 and give a negative value.
                    Main.instance.enterCode( Main.typedCode );
                    // When the typed value is 1927 and a check table exists, the report is
                    // toggled: an existing report is hidden, otherwise every resource is loaded
                    // and checked.
                    if( Main.typedCode == 1927 && Main.instance.checkTable != null )
                    {
                        if( Main.checkReport != null )
                        {
                            Main.checkReport = null;
                            Main.requestRepaint( true );
                        }
                        else
                        {
                            // With resourceSet at -1 the release and load calls reload everything,
                            // with loadNext called until it returns true; the saved set is
                            // restored and reloaded the same way after the check.
                            final int savedSet = Main.resourceSet;
                            Main.resourceSet = -1;
                            Main.releaseResources();
                            Main.startLoading();
                            while( !Main.loadNext() ) {}

                            final StringBuffer failedIds = new StringBuffer();
                            final DataInputStream reader = new DataInputStream( Main.instance.getClass().getResourceAsStream( "/$check" ) );
                            short resourceId;
                            // Each record is a short id, an unsigned short checksum, an unsigned
                            // byte mode and a boolean flag; an id of -1 ends the list.
                            while( (resourceId = reader.readShort()) != -1 )
                            {
                                final int checksum = reader.readUnsignedShort();
                                final int mode = reader.readUnsignedByte();
                                final boolean exact = reader.readBoolean();

                                final String resourceName = Main.getText( resourceId );
                                // Ids with no text are skipped and never reported.
                                if( resourceName == null ) continue;

                                boolean passed;
                                // A resource fails when its mode requires presence and it is
                                // missing, when an exact record's checksum does not verify, or
                                // when a non-exact record's computed checksum exceeds the stored
                                // one.
                                if( Main.checkModes[ mode ][0] == 1 && Main.isMissing( resourceName, mode ) )
                                    passed = false;
                                else if( exact )
                                    passed = Main.verifyChecksum( resourceName, checksum, mode );
                                else
                                    passed = Main.computeChecksum( mode, resourceName ) <= checksum;

                                if( !passed )
                                {
                                    // Failed ids are joined with ", "; an empty buffer after the
                                    // loop gives the all-passed report.
                                    if( failedIds.length() != 0 ) failedIds.append( ", " );
                                    failedIds.append( resourceId );
                                }
                            }
                            reader.close();
                            // Requests garbage collection and waits 50 ms before the saved
                            // resource set is loaded again; an interrupted sleep leaves through
                            // the catch below.
                            System.gc();	Thread.sleep( 50L );
                            Main.resourceSet = savedSet;
                            Main.releaseResources();
                            Main.startLoading();
                            while( !Main.loadNext() ) {}
                            Main.checkReport = failedIds.toString();
                        }
                    }
                    Main.typedCode = -1;
                }
                else if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )	Main.typedCode = Main.typedCode<<4 | keyCode-KEY_NUM0;

                // A true result from processInput consumes the key before menu navigation and
                // events.
                if( Main.processInput() ) return;

                // menu navigation
                if( Main.navigationMode != 0 )
                {
                    // Only states 1, 25 and 30 move a selection; in every other state newSelection
                    // stays the same and the code falls through.
                    final int oldSelection = Main.selection[Main.state];
                    int newSelection = oldSelection;
                    switch( Main.state )
                    {
                    case 1:
                    case 25:
                    case 30:
                    {
                        final int keys = Main.directionKeys();
                        // Direction bit 4 moves the selection by +1 and bit 1 by -1; with both
                        // held the moves cancel out to 0.
                        newSelection = Main.moveSelection( Main.selection[Main.state], Main.navigationMode, true,
                                ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1) );
                        break;
                    }
                    default:
                        break;
                    }
                    if( newSelection != oldSelection )
                    {
                        // A changed selection consumes the key, so no event is dispatched for it.
                        Main.select( newSelection );
                        return;
                    }
                }

                if( gameKey != 0 )
                {
                    // FIRE is first offered to button 5 and game key -8 to button 4; otherwise the
                    // negated game key is dispatched as an event, and event 34 is the fallback
                    // when nothing consumed the key.
                    if( gameKey == FIRE && Main.pressButton( 5 ) ) return;
                    if( gameKey == -8 && Main.pressButton( 4 ) ) return;
                    if( Main.dispatchEvent( -gameKey ) ) return;
                }
                Main.dispatchEvent( 34 );
            }
        }
        catch( Throwable thrown )
        {
            // The declared return type lets this line be written as a throw; sneakyThrow itself
            // always throws the original throwable.
            throw GameCanvas.<RuntimeException>sneakyThrow( thrown );
        }
    }

	public void keyReleased( int keyCode )
	{
		synchronized( Main.lock )
		{
			if( keyCode == 0x00 ) { return; }
			Main.lastKeyReleaseTime = Main.timer.elapsed;
			// a key released in a later tick than it was pressed is cleared at once, otherwise after the next frame
			if( Main.frameCounter > Main.keyPressTick )
			{
				// Example: a key pressed at tick 10 and released at tick 12 is cleared at once; if
				// it is released still at tick 10, its bit moves to the Released mask and paint
				// clears it after one frame's logic has seen it.
				if( keyCode >= 0x0 && keyCode <= 0x3f )	Main.keysDown &= ~(0x1L<<keyCode);
				else if( keyCode < 0x0 && keyCode >= -0x3f )	Main.specialKeysDown &= ~(0x1L<<-keyCode);
			}
			else
			{
				if( keyCode >= 0x0 && keyCode <= 0x3f )	Main.keysReleased |= 0x1L<<keyCode;
				else if( keyCode < 0x0 && keyCode >= -0x3f )	Main.specialKeysReleased |= 0x1L<<-keyCode;
			}

			final int gameKey = Main.toGameKey( keyCode );
			if( gameKey != 0 )
			{
				// Game keys follow the same rule, so a quick tap still reaches at least one frame.
				if( Main.frameCounter > Main.keyPressTick )	Main.gameKeysDown &= ~(0x1L<<gameKey);
				else			Main.gameKeysReleased |= 0x1L<<gameKey;
			}
		}
	}

	// rethrows checked exceptions from keyPressed unchanged
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		// The cast to T is erased and checks nothing at run time, and T is inferred as
		// RuntimeException at the call site, so checked throwables pass through without a throws
		// clause.
		throw (T) thrown;
	}
}
