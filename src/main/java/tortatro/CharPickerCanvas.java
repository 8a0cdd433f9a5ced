/*
 * Shows a 7-column grid of 15px cells over FrameCounter.fontImage and outlines the cell at
 * cursorIndex. Arrow actions move that cursor, select keys send the chosen character, and cancel
 * keys send 'z' through GameMidlet.sendChar. cursorIndex is static, so every instance shares the
 * cursor position.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CharPickerCanvas extends Canvas{

	// 7 columns of 15px cells; index 0-9 are digits, 10-34 letters
	private static int cursorIndex;
	protected final void paint(Graphics g)
	{
		final int x=0,y=0;
		g.setColor(0xffffff);
		g.fillRect(x+67, y+50, 35*3, 25*3);
		g.setColor(0);
		g.drawRect(x+67, y+50, 35*3, 25*3);
		g.drawImage(FrameCounter.fontImage, x+67, y+50, 0);
		// cursor
		g.setColor(0);
		// Cell 17 sits at column 17%7=3 and row 17/7=2, so its box starts at (67+45, 50+30).
		g.drawRect(x+67 + cursorIndex%7*15, y+50 + cursorIndex/7*15, 15, 15);
	}
	
	protected final void keyPressed(int key){
		int action;
		if(key==-7||key==21||key==-21||key==-16){
		    GameMidlet.sendChar('z');
            return;
		}
		if(key==-6||key==22||key==-22||key==-18){
			if(cursorIndex<10)
		        GameMidlet.sendChar( (char) ('0' + cursorIndex) );
			else GameMidlet.sendChar((char) ('a' - 10 + cursorIndex));
			return;
		}
		action = getGameAction(key);
		if(action == Canvas.DOWN){
			// Moving down needs a cell seven further on, so 28 to 34 stay put.
			if(cursorIndex < 28) cursorIndex += 7;
		} else if(action == Canvas.UP){
			if(cursorIndex > 6) cursorIndex -= 7;
		} else if(action == Canvas.LEFT){
			if(cursorIndex > 0) cursorIndex--;
		} else if(action == Canvas.RIGHT){
			if(cursorIndex < 34) cursorIndex++;
		} else if(action == Canvas.FIRE){
		    if(cursorIndex<10)
                GameMidlet.sendChar( (char) ('0' + cursorIndex));
            else GameMidlet.sendChar( (char) ('a' - 10 + cursorIndex) );
            return;
		}
		// Only the grid area is repainted.
		repaint(67, 50, 35*3, 25*3);
	}
}
