/*
 * Builds the MIDP form where the user enters a socket port and a web URL, and starts background
 * registration or lookup work. register and ask read the current field text, pass it to a new
 * worker runnable, show a progress gauge, and run the worker on its own thread. The gauge item is
 * shared state: startGauge creates it and its thread once and reuses it afterwards, while
 * m_nAppendGaugeId records whether it is currently on the form. stopGauge marks it done and
 * removes it, and displayRemoteResponse does this after appending the server's answer.
 */
package com.dalritra.view;

import com.dalritra.control.GUIController;
import com.dalritra.model.NonInteractiveGaugeRunnable;
import com.dalritra.model.ThreadAskServerIP;
import com.dalritra.model.ThreadRegisterIP;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/* 主窗体，在这个窗体上输入端口号和Internet站点URL，并提供注册动态IP命令 */
public class FormGetIP extends Form {
	private GUIController m_controller; /* 主窗体管理模块 */
	private javax.microedition.lcdui.Command exitCommand; /* 退出应用命令 */
	private javax.microedition.lcdui.Command registerCommand; /* 注册动态IP命令 */
	/**
	 * -1 means the gauge is not on the form; any other value is the index that append returned.
	 */
	private int m_nAppendGaugeId = -1; /* Gauge进度条 */

	private NonInteractiveGaugeRunnable m_nonInteractive;

	private TextField portField;
	private TextField internetUrlField;
	private ThreadRegisterIP m_threadReg;
	private ThreadAskServerIP m_threadAsk;
	/**
	 * 构造
	 * 
	 * @param title
	 *            窗口标签
	 */
	public FormGetIP(String title,GUIController control) {
		super(title);
		m_controller = control;
		this.setCommandListener(new FormCommandListener());

		/* 新建退出命令和注册命令 */
		exitCommand = new javax.microedition.lcdui.Command("退出应用", javax.microedition.lcdui.Command.SCREEN, 4);
		registerCommand = new javax.microedition.lcdui.Command("注册动态IP", javax.microedition.lcdui.Command.SCREEN, 2);
		// Input is limited to five decimal characters, with 8110 shown as the default port.
		portField = new TextField("注册的socket端口号码:", "8110", 5, TextField.DECIMAL);
		internetUrlField = new TextField("尝试去访问的Internet站点:",
				"http://203.0.113.166/demo/default.asp", 64,
				TextField.URL);
		this.append(portField);
		this.append(internetUrlField);
		this.addCommand(exitCommand);
		this.addCommand(registerCommand);
	}

	/**
	 * 显示上次注册到的动态IP
	 * 
	 * @param sMsg
	 */
	public void display(String sMsg) {
		StringItem msgField = new StringItem("上次注册到的动态IP为(手机将在此端口处监听):", sMsg);
		this.append(msgField);
	}
	public void displayRemoteResponse(String sMsg) {
		StringItem remoteResponseField = new StringItem("远程服务器通知手机IP为:", sMsg);
		this.append(remoteResponseField);
		stopGauge();
	}
	/**
	 * 构造一个ThreadRegisterIP线程并启动，同时显示进度条
	 */
	public final void register() {
		// The port and URL are taken from the fields as they stand when the command fires,
		// together with the MIDlet's class name.
		m_threadReg = new ThreadRegisterIP(
				m_controller, 
				m_controller.m_Midlet.getClass().getName(), portField.getString(),
				internetUrlField.getString());
		// The gauge starts before the thread, so the thread's stopGauge() always comes after it.
		this.startGauge();
		Thread thread = new Thread(m_threadReg);
		thread.start();
	}

	public final void ask(){
		m_threadAsk = new ThreadAskServerIP(m_controller,internetUrlField.getString());
		// The gauge starts before the thread, so the thread's stopGauge() always comes after it.
		this.startGauge();
		Thread thread = new Thread(m_threadAsk);
		thread.start();
	}

	/**
	 * 脚板命令监听器
	 */
	private class FormCommandListener implements javax.microedition.lcdui.CommandListener {

		/**
		 * 脚板命令触发的事件处理
		 * 
		 * @param c
		 * @param d
		 */
		public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
			/* 如果按的是注册命令,则开始注册线程 */
			if (c == registerCommand) {
				register();

			} else if (c == exitCommand) {
				/* 按退出命令，则通知主窗体管理模块 */
				m_controller.handleEvent(GUIController.EventID.EVENT_EXIT, null);
			}
		}
	}

	
	public void startGauge() {
		if (m_nonInteractive == null) {
			m_nonInteractive = new NonInteractiveGaugeRunnable("注册动态IP中...", 10, 0);

			/* 启动无进度 */
			Thread gaugeThread = new Thread(m_nonInteractive);
			gaugeThread.start();

			// The index is kept so stopGauge can delete this exact item later.
			m_nAppendGaugeId = this.append(m_nonInteractive);
		} else {
			// On later runs the existing runnable is reset and restarted instead of creating a
			// second gauge thread.
			m_nonInteractive.setValue(0);
			m_nonInteractive.setStart();
			// The gauge is re-appended only when an earlier stopGauge removed it, so it never
			// shows twice.
			if (m_nAppendGaugeId == -1) {
				m_nAppendGaugeId = this.append(m_nonInteractive);
			}
		}
	}

	public void stopGauge() {
		if (m_nonInteractive != null)
			m_nonInteractive.setDone();

		if (m_nAppendGaugeId != -1) {
			this.delete(m_nAppendGaugeId);
			// Resetting the index makes a repeated stopGauge harmless and lets the next startGauge
			// append it again.
			m_nAppendGaugeId = -1;
		}
	}
}
