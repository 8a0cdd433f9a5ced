/*
 * Keyboard-driven text entry for login, phone-number registration and plain text, polled once per
 * frame. handleKey reads keys through MainCanvas.isKey and edits inputBuffer, copying its contents
 * into text, while drawPage or drawConfirmDialog render the current state. Field values live in
 * the shared MainCanvas.account and MainCanvas.password, so moving focus saves the field being
 * left and reloads the one entered. The radio choice is written to both MainCanvas.savedMode and
 * NetworkThread.savedMode. Callers watch done and exitRequested to learn that input was confirmed
 * or cancelled.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text entry screen with a mode chosen by title: 0 for 登录 (account and password), 1 for 注册
 * (account only), 2 for plain text.
 */
public final class InputScreen {

	/**
	 * Copy of inputBuffer that the draw methods and callers read; it is set to "" when confirming
	 * with an empty buffer.
	 */
	public String text = "";

	/**
	 * done is set once valid input is confirmed and exitRequested once cancel is chosen; neither
	 * is cleared here.
	 */
	public boolean done, exitRequested;

	/**
	 * Login focus is 0 account, 1 password, 2-3 mode radios, 4 confirm, 5 cancel. Register focus
	 * is 0 account, 1-2 radios, 3 confirm, 4 cancel.
	 */
	public byte focus;

	private String title;

	/**
	 * Holds the characters being typed. Digit keys append only while it has fewer than 11
	 * characters, so it never exceeds 11.
	 */
	private StringBuffer inputBuffer = new StringBuffer();

	/**
	 * Loaded by the first login or register screen and then shared by all instances.
	 */
	public static Image inputBox;

	private byte mode;

	/**
	 * Incremented by every draw method and wrapped from 7 to 0, so with one draw per frame the
	 * cursor shows in one frame out of seven.
	 */
	private byte blinkTick; // cursor blink counter

	/**
	 * Strip of 28px-wide button frames read by drawButtonImage; it is not loaded in this class.
	 */
	protected static Image buttonSheet;

	/**
	 * Draws a framed dialog with the title, the current text with a blinking cursor, and the
	 * confirm and cancel hints.
	 */
	public final void drawConfirmDialog(Graphics g) {
		MenuScreen.drawFrame(70, 50, 100, 100, g); // 背景框
		g.setColor(255, 255, 0);
		MenuScreen.drawBar(78, 84, 16, true, g);
		MenuScreen.drawBar(157, 84, 16, true, g);
		MenuScreen.drawBar(80, 83, 78, false, g);
		MenuScreen.drawBar(80, 99, 78, false, g);
		g.drawString(title, 80, 60,
				Graphics.LEFT | Graphics.TOP);
		g.drawString("取消#", 140, 128, Graphics.LEFT | Graphics.TOP);
		g.drawString("确认*", 78, 128, Graphics.LEFT | Graphics.TOP);
		blinkTick++;
		if (blinkTick > 6)
			blinkTick = 0;
		if (blinkTick == 0) {
			g.drawString(text + "|", 85, 85, Graphics.LEFT
					| Graphics.TOP);
		} else {
			g.drawString(text, 85, 85, Graphics.LEFT
					| Graphics.TOP);
		}
		MenuScreen.drawBar(70, 47, 100, false, g);
		MenuScreen.drawBar(70, 50, 100, false, g);
		MenuScreen.drawBar(70, 150, 100, false, g);
		MenuScreen.drawBar(70, 50, 100, true, g);
		MenuScreen.drawBar(168, 50, 100, true, g);
	}

	/**
	 * Draws inputBuffer directly, not text, at (sx, sy) inside an 80px box of bars.
	 */
	public final void drawInputField(Graphics g, int sx, int sy) {
		blinkTick++;
		if (blinkTick > 6)
			blinkTick = 0;
		MenuScreen.drawBar(sx - 2, sy + 1, 16, true, g);
		MenuScreen.drawBar(sx + 79, sy + 1, 16, true, g);
		MenuScreen.drawBar(sx, sy, 80, false, g);
		MenuScreen.drawBar(sx, sy + 16, 80, false, g);
		if (blinkTick == 0) {
			g.drawString(inputBuffer.toString() + "|", sx + 2, sy,
					Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawString(inputBuffer.toString(), sx + 2, sy,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * 
	 * @param title
	 *            登录 or 注册; any other title gives plain text input
	 */
	public InputScreen(String title) {
		this.title = title;
		focus = 0;
		MainCanvas.clearKey();
		if (this.title.equals("登录")) {
			if (inputBox == null) {
				inputBox = MainCanvas.loadImage("/res/input.png");
			}
			mode = 0;
			MainCanvas.loadAccount("USER");
			// Only modes 0 and 1 have radio buttons, so a larger stored value is clamped to 1.
			if (MainCanvas.savedMode > 1) {
				MainCanvas.savedMode = 1;
			}
			NetworkThread.savedMode = MainCanvas.savedMode;
			// An account longer than 10 characters already passes the confirm check, so focus
			// starts on the confirm button.
			if (MainCanvas.account.length() > 10) {
				focus = 4;
			}
			inputBuffer.append(MainCanvas.account);
			text = MainCanvas.account;
			return;
		} else if (this.title.equals("注册")) {
			if (inputBox == null) {
				inputBox = MainCanvas.loadImage("/res/input.png");
			}
			NetworkThread.savedMode = 0;
			mode = 1;
			return;
		}
		mode = 2;
	}

	public final void handleKey() {

		// This limit matches the 11-character minimum checked on confirm, so a typed account that
		// passes is exactly 11 characters.
		if (inputBuffer.length() < 11) {
			// 输入字符
			if (MainCanvas.isKey(Canvas.KEY_NUM0)) {
				inputBuffer.append("0");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(-6)) {
				inputBuffer.append("1");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(Canvas.KEY_NUM2)) {
				inputBuffer.append("2");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(-7)) {
				inputBuffer.append("3");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(Canvas.KEY_NUM4)) {
				inputBuffer.append("4");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(Canvas.KEY_NUM5)) {
				inputBuffer.append("5");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(Canvas.KEY_NUM6)) {
				inputBuffer.append("6");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(Canvas.KEY_NUM7)) {
				inputBuffer.append("7");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(Canvas.KEY_NUM8)) {
				inputBuffer.append("8");
				text = inputBuffer.toString();
			} else if (MainCanvas.isKey(Canvas.KEY_NUM9)) {
				inputBuffer.append("9");
				text = inputBuffer.toString();
			}
		}

		// backspace/delete
		boolean left = MainCanvas.isKey(1);

		// Left deletes only while a text field has focus: any field in mode 2, account or password
		// in login, account in register. It then ends the call. On any other focus it falls
		// through and moves focus back.
		if (left
				&& (this.mode == 2
						|| this.mode == 0 && this.focus < 2 || this.mode == 1
						&& this.focus == 0)) {
			int len;
			if ((len = inputBuffer.length()) > 0) {
				inputBuffer.deleteCharAt(len - 1);
				text = inputBuffer.toString();
			}
			return;
		}

		// plain text input has no field navigation
		if (this.mode != 2) {
			// 上下之间切换
			if (MainCanvas.isKey(2) || left) {
				if (this.focus > 0) {
					this.focus--;
					// Reaching focus 0 means leaving the password field, whose typed value is in
					// text.
					if (this.mode == 0 && this.focus == 0) {
						MainCanvas.password = this.text; // save password
					}
				}
				if (this.mode == 0) {
					// init text with saved values
					inputBuffer.setLength(0);
					if (this.focus == 0) {
						inputBuffer.append(MainCanvas.account);
						text = inputBuffer.toString();
					}
					if (this.focus == 1) {
						inputBuffer.append(MainCanvas.password);
						text = inputBuffer.toString();
					}
				}
			}
			if (MainCanvas.isKey(4) || MainCanvas.isKey(3)) {
				if (this.mode == 0) {
					// Leaving the account saves it and loads the saved password into the buffer
					// for focus 1.
					if (this.focus == 0) {
						MainCanvas.account = this.text; // save account
						// init text with previous value
						inputBuffer.setLength(0);
						inputBuffer.append(MainCanvas.password);
						text = MainCanvas.password;
					}
					if (this.focus == 1) {
						MainCanvas.password = this.text; // save password
						inputBuffer.setLength(0);
					}
					// Focus stops at 5 (cancel) in login and at 4 in register.
					if (this.focus < 5) {
						this.focus++;
					}
				} else {
					if (this.focus == 0) {
						MainCanvas.account = this.text; // save account
					}
					if (this.focus < 4) {
						this.focus++;
					}
				}
			}
		}
		// * or OK key
		if (MainCanvas.isKey(Canvas.KEY_STAR) || MainCanvas.isKey(8)) {
			int len = inputBuffer.length();
			// On a radio, focus 2 or 3 selects mode 0 or 1 (register uses focus 1 or 2), and the
			// key does nothing else.
			if (this.mode == 0 && (this.focus == 2 || this.focus == 3)) {
				// toggle mode
				MainCanvas.savedMode = NetworkThread.savedMode = (byte) (this.focus - 2);
				return;
			}
			if (this.mode == 1 && (this.focus == 1 || this.focus == 2)) {
				// toggle mode
				MainCanvas.savedMode = NetworkThread.savedMode = (byte) (this.focus - 1);
				return;
			}
			if (this.mode == 0 && this.focus == 5 || this.mode == 1
					&& this.focus == 4) {
				// Processing continues below after the flag is set.
				exitRequested = true;
			}
			// A non-empty buffer is stored to the focused field: focus 0 in login writes the
			// account, and focus 1 writes the password.
			if (len > 0) {
				this.text = inputBuffer.toString();
				if (this.mode == 0) { // LOGIN
					if (this.focus == 0) {
						MainCanvas.account = this.text;
					} else if (this.focus == 1) {
						MainCanvas.password = this.text;
					}
				} else if (this.mode == 1 && this.focus == 0) { // REG
					MainCanvas.account = this.text;
				}
			} else
				this.text = "";
			if (this.mode == 2) 
				this.done = true;
			else {
				// Confirm needs an account of at least 11 characters and a password of at least
				// 6. Otherwise focus returns to the first failing field with its saved value
				// reloaded.
				if (this.mode == 0 && this.focus == 4) {
					boolean accountValid = MainCanvas.account == null ? false
							: MainCanvas.account.length() >= 11;
					if (!accountValid || MainCanvas.password == null
							|| MainCanvas.password.length() < 6) {
						inputBuffer.setLength(0);
						if (!accountValid) {
							inputBuffer.append(MainCanvas.account);
							this.text = MainCanvas.account;
							this.focus = 0;
						} else {
							inputBuffer.append(MainCanvas.password);
							this.text = MainCanvas.password;
							this.focus = 1;
						}
					} else
						this.done = true;
				} else if (this.mode == 0) { // save value
					// Star on any other login focus saves the field and jumps to confirm; for
					// example, star on the account moves focus from 0 to 4 and empties the buffer.
					if (this.focus == 0) {
						MainCanvas.account = this.text;
					} else if (this.focus == 1) {
						MainCanvas.password = this.text;
					}
					// reinit
					inputBuffer.setLength(0);
					this.focus = 4;
				}
				// Register confirm needs an account of at least 11 characters, or focus returns to
				// 0. The buffer still holds that account because register only shortens it on
				// delete.
				if (this.mode == 1 && this.focus == 3) {
					MainCanvas.account = this.text;
					if (!(MainCanvas.account == null ? false
							: MainCanvas.account.length() >= 11))
						this.focus = 0;
					else
						this.done = true;
				} else if (this.mode == 1) { // save value
					// Star elsewhere in register saves text as the account and moves focus to
					// confirm.
					MainCanvas.account = this.text;
					this.focus = 3;
				}
			}
		} else if (MainCanvas.isKey(Canvas.KEY_POUND)) {
			// # key: jump to the cancel button, or cancel when already there
			if (this.mode == 2) {
				exitRequested = true;
				return;
			}
			// The first # moves focus to cancel and a second # exits; for example, login focus 1
			// becomes 5, then exitRequested is set.
			if (this.mode == 0) {
				if (this.focus == 5) {
					exitRequested = true;
				} else {
					this.focus = 5;
				}
			}
			if (this.mode == 1) {
				if (this.focus == 4) {
					exitRequested = true;
					return;
				}
				this.focus = 4;
			}
		}
	}

	/**
	 * Shares blinkTick with the other draw methods, so the cursor blinks at the same rate in each.
	 */
	private void drawTextWithCursor(Graphics g, int x, int y) {
		blinkTick++;
		if (blinkTick > 6)
			blinkTick = 0;
		if (blinkTick == 0) {
			g.drawString(text + "|", x + 1, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void drawPage(Graphics g) {
		if (this.mode == 0) {
			// The clip keeps the input box image inside its 130x100 area.
			g.setClip(55, 114, 130, 100);
			g.drawImage(inputBox, 56, 115, 0);
			if (focus == 0) { // current alter mode
				drawTextWithCursor(g, 87, 122);
				// The password is masked with one asterisk per character.
				if (!MainCanvas.password.equals("")) {
					// The mask length follows the password length, which the 11-character entry
					// limit keeps within the asterisk string.
					g.drawSubstring("************", 0, MainCanvas.password
							.length(), 88, 145, 0);
				}
			} else if (focus == 1) {
				if (MainCanvas.account != null)
					g.drawString(MainCanvas.account, 88, 122, 0);
				drawTextWithCursor(g, 87, 144);
			} else {
				// With focus on a radio or button, both saved values are shown without a cursor.
				if (MainCanvas.account != null)
					g.drawString(MainCanvas.account, 88, 122, 0);

				if (!MainCanvas.password.equals("")) {
					g.drawSubstring("***********", 0, MainCanvas.password
							.length(), 88, 145, 0);
				}
			}
			drawButtons(g, 56, 115);
			// Button frames 0 and 6 of buttonSheet are drawn over the confirm and cancel
			// positions.
			drawButtonImage(g, 69, 189, 0);
			drawButtonImage(g, 69 + 75, 189, 6);
			return;
		}
		if (mode == 1) {
			// The register background is assembled from clipped slices of inputBox around a filled
			// panel.
			g.setClip(0, 0, 240, 320);
		    g.drawImage(inputBox, 56, 100,0);
		    g.setColor(0xd6cda5);
		    g.fillRect(56, 45, 127, 76);
		    g.setClip(56, 40, 127, 6);
		    g.drawImage(inputBox, 56, 40,0);
		    g.setClip(60, 126, 30, 22);
		    g.drawImage(inputBox, 32, 121,0);
			g.setClip(0, 0, 240, 320);
			int startRow = 1;
			String msg = "请输入真实手机号，密码将通过短信发送到该号码，完全免费注册，承诺不会被用作任何其他用途";
			int messageLength = msg.length();
			// fontMetrics packs character width in bits 5-9 and line height in bits 0-4. A width
			// of 12 gives charsPerLine = 128/12 = 10 characters per line.
			int charsPerLine = 128 / (MainCanvas.fontMetrics >> 5 & 31);
			int msgLines = messageLength/charsPerLine+ (messageLength%charsPerLine == 0 ? 0 : 1);// ceil: total message lines
			byte linePixels = (byte) (MainCanvas.fontMetrics & 31);
			int h = 70;
			// With the 70px box and 12px lines, nLines is 70/12 = 5 visible lines.
			byte nLines = (byte) (h / linePixels);
			g.setColor(0);
			
			int y1 = 43;
	
			g.setClip(60, y1,126, h);
			
			// The shared tick advances once per draw and wraps at 256, setting the scroll phase.
			NetworkClient.tick=NetworkClient.tick+1 & 0xff;
			int t = NetworkClient.tick;
			// scroll the message when it does not fit the box
			if(msgLines > nLines){
				if(t < 84){
					startRow = 1;
					if(t > 85-linePixels-linePixels && (t&1)==0){
						y1--;
					}					
				} else {
					if(t<168){
						startRow = 2;
						if(NetworkClient.tick > 169-linePixels-linePixels && (NetworkClient.tick&1)==0){
							y1--;
						}						
					} else 
						startRow=3;
				}
			}
			// Line i starts at character (i-1)*charsPerLine. A final partial line uses substring
			// because drawSubstring would read past the end of msg.
			for (int i = startRow; i <= msgLines && i - startRow < nLines; ++i) {
				if ((i * charsPerLine) > messageLength) {
					g.drawString((msg.substring((i * charsPerLine) - charsPerLine)), 60, y1, 0);
				} else {
					g.drawSubstring(msg, (i * charsPerLine) - charsPerLine, charsPerLine, 60, y1, 0);
				}

				y1 += linePixels;
			}

			g.setClip(0, 0, 240, 320);
			
			g.drawString("手机号:", 60, 105, 0);
			
			g.setColor(0xffffff);

			// Only the focused account shows the typed text with a cursor; otherwise the saved
			// account is drawn.
			if (focus == 0) { // current alter mode
				drawTextWithCursor(g, 60 + 4, 127);
			} else if (MainCanvas.account != null) {
				g.drawString(MainCanvas.account, 60 + 4, 127, 0);
			}
			
			drawButtons(g, 56, 100);
			drawButtonImage(g, 69, 174, 1);
			drawButtonImage(g, 69 + 75, 174, 6);
			return;
		}
	}

	/**
	 * Focus indices depend on mode: radios at 2-3 and buttons at 4-5 in login, radios at 1-2 and
	 * buttons at 3-4 in register. The focused radio gets an outline and the selected one a dot,
	 * placed 56px right for savedMode 1. The focused button gets a white background instead of
	 * beige.
	 */
	private void drawButtons(Graphics g, int px, int py) {
		int firstFocus = 0;
		if (this.mode == 0)
			firstFocus = 2;
		else if (this.mode == 1)
			firstFocus = 1;
		if (focus == firstFocus) {
			g.drawRect(px + 12, py + 45, 13, 13);
		} else if (focus == firstFocus + 1) {
			g.drawRect(px + 69, py + 45, 13, 13);
		}
		g.setColor( 0 );
		g.fillArc(px + 12 + 5 + MainCanvas.savedMode * 56, py + 45 + 4, 6, 6,
				0, 360);
		MenuScreen.drawButtonIcon(g, px + 12 - 7, py + 45 + 25, 0);
		MenuScreen.drawButtonIcon(g, px + 12 + 68, py + 45 + 25, 0);
		g.setColor(0xd6cda5);
		g.fillRect(px + 12 - 5, py + 45 + 28, 40, 16);
		g.fillRect(px + 12 + 70, py + 45 + 28, 40, 16);
		g.setColor(0xffffff);
		if (this.mode == 0)
			firstFocus = 4;
		else if (this.mode == 1)
			firstFocus = 3;
		if (focus == firstFocus) {
			g.fillRect(px + 12 - 5, py + 45 + 28, 40, 16);
		} else if (focus == firstFocus + 1) {
			g.fillRect(px + 12 + 70, py + 45 + 28, 40, 16);
		}
	}

	/**
	 * draw button image with 'x, y' the modified top-left coordinate value
	 */
	protected final static void drawButtonImage(Graphics g, int x, int y,
			int imgXOffset) {
		// Clipping to one 28x14 frame and shifting the sheet left by 28*imgXOffset shows frame
		// imgXOffset; for example, 6 shifts it by 168px. The clip is then reset to the full
		// 240x320 area.
		g.setClip(x, y, 28, 14);
		g.drawImage(buttonSheet, x - 28 * imgXOffset, y, 0);
		g.setClip(0, 0, 240, 320);
	}
}
