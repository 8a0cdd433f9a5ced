/*
 * Builds one input screen whose widgets and commands depend on a page-type byte: type 1 is a role
 * name and gender form, type 3 a chat composer with a channel list, types 6 to 9 one- or two-field
 * request forms, type 4 only a back command on the static shared form, and 0, 2 and 5 an empty
 * form. commandAction switches on the same byte, checks the text, sends requests through
 * NetworkClient.send and returns to the canvas with GameMidlet.showCanvas. Static channelIndex
 * carries the chosen channel list position across instances. It is written by selectChannelByTag
 * and by the chat page, and read when a new chat page is built.
 */
package tortatro;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ChatForm extends Form implements CommandListener {
	/**
	 * Chooses both the widgets the constructor builds and the branch commandAction runs; the code
	 * handles values 0 to 9.
	 */
	byte pageType = 0;

	/**
	 * Created only on the chat page when GameContext.chatType is 2, and commandAction reads it
	 * only under that same condition.
	 */
	private ChoiceGroup smsModeChoice = null;

	/**
	 * Holds the gender options on page 1 and the seven channel entries on page 3.
	 */
	private ChoiceGroup choiceGroup = null;

	private Command sendCommand;

	private Command openCommand;

	private Command closeCommand;

	private Command backCommand;

	private Command emoteCommand;

	/**
	 * Must be non-null before a type-4 page is built, because that constructor adds its command
	 * and listener to it.
	 */
	public static Form sharedForm;

	private TextField targetField;

	private TextField messageField;

	/**
	 * Channel list position from 0 to 6; it is static so a newly built chat page preselects the
	 * last channel used.
	 */
	static int channelIndex = 0;

	public ChatForm(byte type, String title) {
		super(title);
		this.pageType = type;
		switch (this.pageType) {
		case 0:
		case 2:
		case 5:
			break;
		case 1:
			// The name field takes at most 8 characters; gender stays at index 0 unless
			// MainCanvas.gender already equals "女性".
			targetField = new TextField("呢称(中英文)", null, 8,
					TextField.ANY);
			choiceGroup = new ChoiceGroup("性别：", Choice.EXCLUSIVE);
			choiceGroup.append("男", null);
			choiceGroup.append("女", null);
			if (MainCanvas.gender.equals("女性")) {
				choiceGroup.setSelectedIndex(1, true);
			}
			append(targetField);
			append(choiceGroup);
			openCommand = new Command("创建人物", Command.SCREEN, 1);
			backCommand = new Command("返回", Command.SCREEN, 2);
			addCommand(openCommand);
			addCommand(backCommand);
			break;
		case 3:
			choiceGroup = new ChoiceGroup("选择频道：", Choice.EXCLUSIVE);
			// List positions do not match channelStates slots: position 0 shows slot 6, position 1
			// slot 0, and so on. Each label is a two-character name, a hyphen and the state, and
			// toggleChannel relies on that shape.
			choiceGroup.append("闲聊-" + NetworkClient.channelStates[6], null);
			choiceGroup.append("私聊-" + NetworkClient.channelStates[0], null);
			choiceGroup.append("队伍-" + NetworkClient.channelStates[3], null);
			choiceGroup.append("兄妹-" + NetworkClient.channelStates[2], null);
			choiceGroup.append("帮派-" + NetworkClient.channelStates[1], null);
			choiceGroup.append("谣言-" + NetworkClient.channelStates[5], null);
			choiceGroup.append("短信-" + NetworkClient.channelStates[7], null);
			// The stored position is selected first; in SMS chat mode it is overridden with
			// position 6.
			choiceGroup.setSelectedIndex(ChatForm.channelIndex, true);
			if (GameContext.chatType == 2) {
				ChatForm.channelIndex = 6;
				choiceGroup.setSelectedIndex(ChatForm.channelIndex, true);
				smsModeChoice = new ChoiceGroup("短信方式：", Choice.EXCLUSIVE);
				smsModeChoice.append("新建", null);
				smsModeChoice.append("回复", null);
				smsModeChoice.setSelectedIndex(0, true);
			}
			// The recipient is prefilled only when a target exists and is not the player's own
			// name.
			if (NetworkClient.targetName != null
					&& !(NetworkClient.targetName.equals(NetworkClient.self.name))) {
				if (GameContext.chatType == 2) {
					smsModeChoice.setSelectedIndex(1, true);
				}
				// long targets (phone numbers) are shown with the last four digits masked
				if (GameContext.chatType == 2
						&& (NetworkClient.targetName.length() > 10)) {
					// Example: an 11-character target keeps its first 7 characters and gets "****"
					// appended, giving 11 characters in a 12-character field.
					String before = NetworkClient.targetName.substring(0,
							NetworkClient.targetName.length() - 4);
					before += "****";
					targetField = new TextField("发送给：", before, 12,
							TextField.ANY);
				} else {
					targetField = new TextField("发送给：",
							NetworkClient.targetName, 12, TextField.ANY);
				}
			} else {
				targetField = new TextField("发送给：", null, 12, TextField.ANY);
			}
			messageField = new TextField("输入信息:", null, 60, TextField.ANY);
			// The message field is appended before the recipient field, so it appears first on the
			// form.
			append(messageField);
			append(targetField);
			if (GameContext.chatType == 2)
				append(smsModeChoice);
			append(choiceGroup);
			sendCommand = new Command("发送", Command.SCREEN, 1);
			addCommand(sendCommand);
			openCommand = new Command("打开频道", Command.SCREEN, 1);
			addCommand(openCommand);
			closeCommand = new Command("关闭频道", Command.SCREEN, 1);
			addCommand(closeCommand);
			backCommand = new Command("返回", Command.SCREEN, 1);
			addCommand(backCommand);
			emoteCommand = new Command("表情", Command.SCREEN, 1);
			addCommand(emoteCommand);
			break;
		case 4:
			// attaches a back command to the shared form instead of this one
			backCommand = new Command("返回", Command.SCREEN, 1);
			sharedForm.addCommand(backCommand);
			// The listener is set on the shared form so its back command reaches this object's
			// commandAction with pageType 4.
			sharedForm.setCommandListener(this);
			return;

		case 6:
		case 7:
		case 8:
		case 9:
			if (this.pageType == 6) {
				targetField = new TextField("盟约(80):", null, 80, TextField.ANY);
			} else if (this.pageType == 7) {
				targetField = new TextField("新职称:", null, 12, TextField.ANY);
			} else if (this.pageType == 8) {
				targetField = new TextField("帮派名:", null, 12, TextField.ANY);
			} else if (this.pageType == 9) {
				// Page 9 alone has a second field, placed above the phone field, and reuses
				// messageField for the referrer name.
				targetField = new TextField("被推荐人手机号:", null, 12,
						TextField.PHONENUMBER);
				messageField = new TextField("推荐人名(自己):", null, 10,
						TextField.ANY);
				append(messageField);
			}
			append(targetField);
			sendCommand = new Command("发送", Command.SCREEN, 1);
			addCommand(sendCommand);
			backCommand = new Command("返回", Command.SCREEN, 1);
			addCommand(backCommand);
			break;
		}
		// Types 0, 2 and 5 reach this point with no items and no commands.
		this.setCommandListener(this);
	}

	/**
	 * Maps the tag prefix of a message to the chat list position, using the same order as the echo
	 * prefixes in commandAction. An anonymous message with "某人" after its first character clears
	 * the target so the recipient field starts empty, and any untagged text selects position 6.
	 */
	protected static final void selectChannelByTag(String channelTag) {
		if (channelTag.startsWith("【公】")) {
			ChatForm.channelIndex = 0;
		} else if (channelTag.startsWith("【匿】")) {
			if (channelTag.indexOf("某人") > 0) {
				NetworkClient.targetName = null;
			}
			ChatForm.channelIndex = 5;
		} else if (channelTag.startsWith("【队】")) {
			ChatForm.channelIndex = 2;
		} else if (channelTag.startsWith("【拜】")) {
			ChatForm.channelIndex = 3;
		} else if (channelTag.startsWith("【帮】")) {
			ChatForm.channelIndex = 4;
		} else if (channelTag.startsWith("【私】")) {
			ChatForm.channelIndex = 1;
		} else {
			ChatForm.channelIndex = 6;
		}
	}

	/**
	 * chatId is a list position. It updates the channelStates slot that position's label reads,
	 * rewrites the label and sends a "channel" request with "0" to open or "1" to close. Example:
	 * position 3 writes channelStates[2] and sends channel id 4.
	 */
	private void toggleChannel(boolean onOff, int chatId) {
		String desc = null;
		int channelId = 0;
		if (onOff) {
			desc = "开";
		} else {
			desc = "关";
		}
		if (chatId == 0) {
			NetworkClient.channelStates[6] = desc;
			channelId = 0;
		} else if (chatId == 1) {
			NetworkClient.channelStates[0] = desc;
			channelId = 6;
		} else if (chatId == 2) {
			NetworkClient.channelStates[3] = desc;
			channelId = 3;
		} else if (chatId == 3) {
			NetworkClient.channelStates[2] = desc;
			channelId = 4;
		} else if (chatId == 4) {
			NetworkClient.channelStates[1] = desc;
			channelId = 5;
		} else if (chatId == 5) {
			NetworkClient.channelStates[5] = desc;
			channelId = 1;
		} else if (chatId == 6) {
			NetworkClient.channelStates[7] = desc;
			channelId = 7;
		}
		// The first three characters keep the name and hyphen, such as "兄妹-", and the new state
		// replaces the old one.
		String choice = choiceGroup.getString(chatId).substring(0, 3) + desc;
		choiceGroup.set(chatId, choice, null);
		if (onOff) {
			NetworkClient.send("channel", NetworkClient.self.id, "0", String
					.valueOf(channelId), "0", null, false);
		} else {
			NetworkClient.send("channel", NetworkClient.self.id, "0", String
					.valueOf(channelId), "1", null, false);
		}
	}

	// maps the list position of a channel to the channel id used by the server
	private int mapChannelIndex(int idx) {
		// Positions 0 to 5 map to 0, 6, 3, 4, 5 and 1, and any other value maps to 7. This is the
		// same table toggleChannel uses for its request id.
		if (idx == 0) {
			return 0;
		} else if (idx == 1) {
			return 6;
		} else if (idx == 2) {
			return 3;
		} else if (idx == 3) {
			return 4;
		} else if (idx == 4) {
			return 5;
		} else if (idx == 5) {
			return 1;
		} else {
			return 7;
		}
	}

	/**
	 * Every page that takes text uses this to refuse input that contains a backslash.
	 */
	final boolean containsBackslash(String str) {
		if (str.indexOf('\\') != -1) {
			return true;
		}
		return false;
	}

	/**
	 * The three switches run one after another on the same pageType, and at most one of them acts.
	 * Types 2 and 5 pass through all three and do nothing.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		switch (pageType) {
		case 0:
			return;
		case 1: {
			if (cmd == backCommand) {
				GameMidlet.showCanvas();
				return;
			}
			MainCanvas.roleName = targetField.getString();
			if (containsBackslash(MainCanvas.roleName)
					|| MainCanvas.roleName.indexOf(" ") != -1) {
				GameMidlet.showAlert("您输入了非法字符！", 1000);
				return;
			}
			if (MainCanvas.roleName.trim().length() < 1) {
				GameMidlet.showAlert("请输入角色名！", 1000);
				return;
			}
			// The limit counts bytes in the default encoding, not characters, so a multi-byte
			// character uses more of the 8-byte budget than a letter does.
			if (MainCanvas.roleName.getBytes().length > 8) {
				GameMidlet.showAlert("呢称不能超过4个汉字或8个英文！", 1000);
				return;
			}

			if (choiceGroup.isSelected(0)) {
				MainCanvas.gender = "男性";
			}
			else if (choiceGroup.isSelected(1)) {
				MainCanvas.gender = "女性";
			}
			MainCanvas.loginMode = 2;
			MainCanvas.saveAccount();
			MainCanvas.changeState((byte) 4);
			GameMidlet.showCanvas();
			NetworkClient.pendingRequest = null;
			return;
		}
		default:
			break;
		}
		switch (pageType) {
		case 4: {
			if (cmd == backCommand) {
				// Removing the command keeps the shared form from collecting one more back command
				// each time a type-4 page is built.
				sharedForm.removeCommand(backCommand);
				GameMidlet.showCanvas();
				return;
			}
		}
			break;
		}
		switch (pageType) {
		case 3: {
			if (cmd == emoteCommand) {
				GameMidlet.showEmotePicker();
			} else if (cmd == backCommand) {
				GameMidlet.showCanvas();
			} else {
				// Opening and closing a channel also pass through this check, not only sending.
				if (containsBackslash(targetField.getString())
						|| containsBackslash(messageField.getString())) {
					GameMidlet.showAlert("您输入了非法字符！", 1000);
					return;
				}
				// The selection is stored before any validation, so it persists to the next chat
				// page even when sending is refused.
				ChatForm.channelIndex = choiceGroup.getSelectedIndex();
				if (cmd == openCommand) {
					toggleChannel(true, ChatForm.channelIndex);
				} else if (cmd == closeCommand) {
					toggleChannel(false, ChatForm.channelIndex);
				} else if (cmd == sendCommand) {
					if (messageField.getString().trim()
							.equals("")) {
						GameMidlet.showAlert(
								"不能发送空消息！", 2000);
						return;
					}
					if (targetField.getString().trim()
							.length() < 1) {
						// A blank recipient is sent as "-1".
						NetworkClient.send("chat", NetworkClient.self.id, "0",
								"-1", String.valueOf(mapChannelIndex(ChatForm.channelIndex)),
								messageField.getString().trim(), false);
					} else {
						if (GameContext.chatType == 2) {
							if (smsModeChoice.isSelected(1)) {
								// A reply uses the stored full target name rather than the field
								// text, which may hold the masked form.
								NetworkClient.send("chat", NetworkClient.self.id, "0",
										NetworkClient.targetName, String.valueOf(mapChannelIndex(ChatForm.channelIndex)),
										messageField.getString().trim(),
										false);
							} else {
								// a masked number cannot be used as a new SMS target
								if (targetField.getString().indexOf('*') != -1) {
									GameMidlet.showAlert("不能给此人发送短信！",
											2000);
									return;
								}
								NetworkClient.send("chat", NetworkClient.self.id, "0",
										targetField.getString(), String.valueOf(mapChannelIndex(ChatForm.channelIndex)),
										messageField.getString().trim(),
										false);
							}
						} else {
							NetworkClient.send("chat", NetworkClient.self.id, "0",
									targetField.getString(), String.valueOf(mapChannelIndex(ChatForm.channelIndex)),
									messageField.getString().trim(),
									false);
						}
					}

					// Builds the local echo line with a prefix for the list position; it uses the
					// untrimmed message while the sent text is trimmed.
					StringBuffer sbuffer = new StringBuffer();
					switch (ChatForm.channelIndex) {
					case 0: {
						sbuffer.append("【公】" + NetworkClient.self.name + ":"
								+ messageField.getString());
					}
						break;
					case 1: {
						sbuffer.append("【私】你对:" + targetField.getString()
								+ "说:" + messageField.getString());
					}
						break;
					case 2: {
						sbuffer.append("【队】" + NetworkClient.self.name + ":"
								+ messageField.getString());
					}
						break;
					case 3: {
						sbuffer.append("【拜】" + NetworkClient.self.name + ":"
								+ messageField.getString());
					}
						break;
					case 4: {
						sbuffer.append("【帮】" + NetworkClient.self.name + ":"
								+ messageField.getString());
					}
						break;
					case 5: {
						sbuffer.append("【匿】" + messageField.getString());
					}
						break;
					case 6: {
						sbuffer.append("【信】" + NetworkClient.self.name + "发:"
								+ messageField.getString());
					}
						break;
					}

					// A message starting with "./goto" gets no echo and instead sets
					// NetworkClient.screen to 6 and screenIndex to 1.
					if (messageField.getString().startsWith("./goto")) {
						NetworkClient.screen = 6;
						NetworkClient.screenIndex = 1;
					} else {
						GameContext.addMessage("-1", sbuffer.toString());
					}
					GameMidlet.showCanvas();
				}
			}
			return;
		}
		case 6:
		case 7:
		case 8:
		case 9: {
			if (cmd == backCommand) {
				GameMidlet.showCanvas();
				return;
			}
			String input = targetField.getString();
			if (containsBackslash(input)) {
				GameMidlet.showAlert("您输入了非法字符！", 1000);
				return;
			}
			if (pageType == 6) {
				// The pledge needs at least 15 characters, and its field allows up to 80.
				if (input.length() < 15) {
					GameMidlet.showAlert("盟约内容过于简单",
							1000);
					return;
				}
				NetworkClient.send("league", NetworkClient.self.id, "0", input,
						null, null, false);
			} else if (pageType == 7) {
				if (input.length() < 2) {
					GameMidlet.showAlert("职称名不合法",
							1000);
					return;
				}
				// The new title is sent for the player held in NetworkClient.targetName.
				NetworkClient.send("setrank", NetworkClient.self.id, "0", NetworkClient.targetName,
						input, null, false);
			} else if (pageType == 8) {
				if (input.length() < 2) {
					GameMidlet.showAlert("帮派名不合法", 1000);
					return;
				}
				NetworkClient.send("bp", NetworkClient.self.id, "0", input, null,
						null, false);
			} else if (pageType == 9) {
				String referrer = messageField.getString();
				if (containsBackslash(input)
						|| containsBackslash(referrer)
						|| input.length() < 11) {
					GameMidlet.showAlert("手机号或名字输入不正确",1000);
					return;
				}
				NetworkClient.send("push", NetworkClient.self.id, "0", input,
						referrer, null, false);
			}
			GameMidlet.showCanvas();
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Inserts "#" and the character at the caret of messageField. That field exists only on pages
	 * 3 and 9, so any other page throws a NullPointerException here. The insert also throws an
	 * IllegalArgumentException if the text would pass the field's maximum size.
	 */
	protected final void appendChar(char chr) {
		messageField.insert("#" + chr,
				messageField.getCaretPosition());
	}
}
