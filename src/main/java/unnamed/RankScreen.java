/*
 * A ranking screen run as a state machine: each call to drawState acts on the static state, and
 * commandAction reacts to the form commands through the single instance. In state 0 the stage
 * score and best total are sent through GameCenter, and the game moves on to its next level and
 * state. States 2 and 3 start an HTTP request over CMWAP or CMNET, and state 4 polls it with a 30
 * second limit. prepareForm then parses the reply into resultForm, which state 5 shows and state 6
 * leaves for the previous game state.
 */
package unnamed;

import bw30.GameCenter;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class RankScreen implements CommandListener {
	// 排行榜这个界面只有一个对象
	private static RankScreen instance = new RankScreen();

	/**
	 * Values used: 0 input and upload, 2 and 3 start a request, 4 waiting, 5 showing the result, 6
	 * returning to the game.
	 */
	private static int state; // 状态标识
	static boolean sendEnabled = true;

	private static Hashtable rankData;
	private static HttpConnector httpTask; // 用于网络连接
	/**
	 * Set when each request starts and compared with 30000 ms in state 4; the CMNET retry sets it
	 * again.
	 */
	public static long startTime;

	// tf文本框
	private static TextField nameField = new TextField("请输入昵称：", "", 50, TextField.ANY);
	private static TextField phoneField = new TextField("请输入手机号：", "", 15, TextField.PHONENUMBER);

	private static Form resultForm; // 显示服务器返回结果的form
	// 命令按钮
	private static Command okCommand = new Command("确定", Command.OK, 1);
	private static Command backCommand = new Command("返回", Command.BACK, 1);
	private static Command challengeCommand = new Command("挑战", Command.OK, 1);

	private static Form inputForm = new Form(""); // 要输入姓名和电话号码的form
	private static String encodedName; // URL编码后的昵称
	private static String phone; // 手机号

	private static String response = null; // 上一次发送信息返回的结果

	private static int bestScore = 0;

	/**
	 * 制作输入姓名的form表格
	 */
	private void prepareForm() {
		// State 0 clears and refills the input form; in MIDP, adding a command that is already on
		// the form has no effect, so repeated calls still leave one OK and one Back.
		if (state == 0) { // 如果是需要输入的form页面
			inputForm.deleteAll();
			nameField.setString("");
			phoneField.setString("");
			inputForm.append(nameField);
			inputForm.append(phoneField);
			inputForm.append("请确认手机号是否正确，若不正确将无法获得奖品！");
			inputForm.addCommand(okCommand);
			inputForm.addCommand(backCommand);
			inputForm.setCommandListener(this);
		} else if (state == 4) { // 如果是显示页面

			// Reached only after state 2 or 3 has created httpTask; a null response means the
			// request failed or timed out.
			response = httpTask.response; // 获取服务器返回的结果

			resultForm = new Form("");
			if (response != null) { // 服务器返回结果不为空
				// 取自己的排名信息
				String rankText = "";
				String scoreText = "";
				String name1_index = "";

				int index = 0;
				// The reply is read as key=value text: "hNo=12 score=340 name1=..." gives rank
				// "12" (after the four characters of "hNo=") and score "340" (after the six
				// characters of "score=", up to "name1=").
				index = response.indexOf("hNo=");
				int index2 = response.indexOf("score=");
				if (index >= 0 && index2 >= 0)
					rankText = response.substring(index + 4, index2).trim();

				index = response.indexOf("name1=");
				if (index2 >= 0 && index >= 0)
					scoreText = response.substring(index2 + 6, index).trim();

				resultForm.append("您的排名是 " + rankText + "\n"
						+ "您的积分是 " + scoreText + "\n");
				// 分隔线
				resultForm.append("\n****************\n");
				// 前5名
				for (int i = 1; i <= 5; i++) {
					String nameText = "";
					String entryScoreText = "";

					// For a one-digit i, "name"+i+"=" is six characters and "score"+i+"=" is
					// seven, so "name2=Tom score2=900 name3=" yields name "Tom" and score "900";
					// when "name6=" is absent, the fifth score runs to the end of the reply.
					index2 = response.indexOf("name" + i + "=");
					int index3 = response.indexOf("score" + i + "=");
					if (index2 >= 0 && index3 >= 0)
						nameText = response.substring(index2 + 6, index3).trim();

					int index4 = response.indexOf("name" + (i + 1) + "=");
					// A missing "score"+i leaves the score empty.
					if (index3 >= 0 && index4 < 0)
						entryScoreText = response.substring(index3 + 7)
								.trim();
					else if (index3 >= 0)
						entryScoreText = response.substring(index3 + 7, index4)
								.trim();

					resultForm.append("第" + i + "名" + "  " + "  积分 "
							+ entryScoreText + "\n" + nameText + "\n\n");
				}
			}
			else {
				// Only error code -2 gets the connection-failure text with the code; any other
				// null reply shows the generic error text.
				if (HttpConnector.errorCode == -2) {
					resultForm.append("网络连接失败...., 错误码" + HttpConnector.errorCode);
				}
				else {
					resultForm.append("未知错误");
				}
			}
			resultForm.addCommand(backCommand);
			resultForm.setCommandListener(this);
		}
	}

	public static void drawState(Graphics g) {
		Graphics m = g;
		// Each call clears the whole 176 x 208 screen to white and draws any status text in red.
		m.setColor(0xffffff);
		m.fillRect(0, 0, 176, 208);
		m.setColor(0xff0000);
		switch (state) {
		case 0: // 已创建好输入姓名的form
			if (sendEnabled) {
				if (rankData == null) {
					rankData = new Hashtable();
				}
				// 关卡为7时不上传得分
				if (GameScreen.level != 7) {
					// The key is the number 47 + level as text, so level 3 stores under "50"; the
					// best total goes under "46".
					rankData.put(String.valueOf(47 + GameScreen.level), String.valueOf(GameScreen.score));
					// Level 0 resets bestScore to the current total; later levels keep the larger
					// of the two.
					if (GameScreen.level == 0) {
						bestScore = GameScreen.totalScore;
					} else if (bestScore < GameScreen.totalScore) {
						bestScore = GameScreen.totalScore;
					}
					rankData.put("46", String.valueOf(bestScore));
					GameCenter.sendRankData(cMidlet.instance, cMidlet.display, cMidlet.canvas, "游戏社区", rankData);
				}
				// Level 5 wraps to 0 and goes to game state 10. Level 0 saves first, then becomes
				// 7 and goes to state 21, so the saved data still holds level 0. Any other level
				// is incremented before saving and goes to state 12.
				if (GameScreen.level != 5) {
					if (GameScreen.level == 0) {
						GameScreen.saveGameData();
						GameScreen.level = 7;
						GameScreen.setState(21);
					} else {
						GameScreen.level++;
						GameScreen.saveGameData();
						GameScreen.setState(12);
					}
				} else {
					GameScreen.level = 0;
					GameScreen.saveGameData();
					GameScreen.setState(10);
				}
			}
			break;
		case 2: // 状态为2，去联网获取排行信息
			m.drawString("网络连接准备中...", 0, 0, 0);
			// States 2 and 3 differ only in useWap; each builds a fresh connector, restarts the
			// timer and moves to state 4 after sending.
			httpTask = new HttpConnector();
			httpTask.init();
			startTime = System.currentTimeMillis();
			HttpConnector.useWap = true; //设置wap联网

			httpTask.send("http://203.0.113.10/Bw_game_integral/mt", buildRequestParams());
			state = 4; // 尝试联网状态
			break;
		case 3: // 状态为3，去联网获取排行信息
			m.drawString("网络连接准备中...", 0, 0, 0);
			httpTask = new HttpConnector();
			httpTask.init();
			startTime = System.currentTimeMillis();
			HttpConnector.useWap = false; //设置net联网

			httpTask.send("http://203.0.113.10/Bw_game_integral/mt", buildRequestParams());
			state = 4; // 尝试联网状态
			break;
		case 4: // 尝试网络连接状态，都会进入的一个状态
			m.drawString("正在尝试" + (HttpConnector.useWap ? "CMWAP" : "CMNET")
					+ "连接 ", 0, 0,0);
			// The remaining seconds come from integer division: 12500 ms elapsed gives 17500 /
			// 1000 = 17.
			m.drawString((30000L - (System.currentTimeMillis() - startTime))
							/ 1000 + " 秒", 0, 40, 0);
			// The wait ends when connecting turns false, whether or not a reply came; prepareForm
			// then reads httpTask.response.
			if (!httpTask.connecting) { // 得到服务器的返回结果
  				  instance.prepareForm();
				  state = 5; // 显示状态
				break;
			}

			if (System.currentTimeMillis() - startTime > 30000L) {
				// A CMWAP timeout gives one retry over CMNET through state 3; a CMNET timeout
				// shows the form built from whatever reply is present.
				if (HttpConnector.useWap) {  // 如果CMWAP连接网络超时，采用cmnet再试一次
					httpTask = null;
					state = 3; // 仍是需要联网状态，不过变成了CMNET联网
				} else {
					instance.prepareForm();
					state = 5; // 显示状态
				}
			}
			break;
		case 5: // 显示服务器处理结果的状态
			// The state stays 5, so the form is set as current on every call.
			cMidlet.display.setCurrent(resultForm);
			break;
		case 6: // 返回游戏状态
			// The state is left at 6 and the stored reply is cleared.
			GameScreen.setState(GameScreen.previousState);
			response = null;
			break;
		default:
			break;
		}
	}

	/**
	 * 制作需要发送信息的字符串
	 */
	private static String buildRequestParams() {
		// Builds "id=001&retval=<phone>&name=<encodedName>&record=" with record empty; the phone
		// goes in as typed, while the name is already percent-encoded.
		String param = "";
		String temp = ""; // 临时变量，存储字符串

		//游戏id
		temp = temp + "id=001"; // the game id the purchases use too
		temp = temp + "&";

		//电话号码
		temp = temp + "retval=" + phone;
		temp = temp + "&";

		//昵称
		temp = temp + "name=" + encodedName;
		temp = temp + "&";

		//记录
		temp = temp + "record=";

		return param + temp;

	}

	public final void commandAction(Command c, Displayable d) {
		if (state == 0 && c == okCommand) { // 表示已制作好输入姓名的form表格
			try {
				// The trimmed nickname is percent-encoded byte by byte from UTF-8: b & 255 removes
				// the sign, and one-digit hex values get a leading 0, so byte 0x0A becomes "%0A"
				// and "A" becomes "%41"; the result is uppercased.
				byte[] b = nameField.getString().trim()
						.getBytes("UTF-8"); // 以UTF8的格式
				int len = b.length;
				String str = "";
				for (int i = 0; i < len; i++) {
					int ch = b[i] & 255;
					str =
							str
									+ "%"
									+ (Integer.toHexString(ch).length() == 1 ? ("" + "0" + Integer
											.toHexString(ch)) : Integer
											.toHexString(ch));
					str = str.toUpperCase();
				}
				encodedName = str;

				phone = phoneField.getString().trim();

			} catch (Exception e) {
				e.printStackTrace();

			}
			// An empty nickname or an empty phone leaves the form open in state 0; with both
			// filled, the display switches back to the canvas so drawState can start the request
			// in state 2.
			if (encodedName.equals("")) { // 如果姓名未填写
				return;
			}
			if (!phone.equals("")) { // 如果电话已填写
				state = 2; // 设置为尝试联网的状态
				cMidlet.display.setCurrent(cMidlet.canvas); // 界面得换回canvas画布
			}
		}
		// Back from either form returns to the canvas and lets the next drawState call restore the
		// previous game state.
		if (c == backCommand) {
			cMidlet.display.setCurrent(cMidlet.canvas);
			state = 6; // 返回游戏主界面
		} else if (c == challengeCommand) {
			// 进入下一关
			cMidlet.display.setCurrent(cMidlet.canvas);
			// Challenge advances the game level and enters game state 21 directly, without
			// changing this screen's state.
			GameScreen.level++;
			GameScreen.setState(21);
		}

	}

}
